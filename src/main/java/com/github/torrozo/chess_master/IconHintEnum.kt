/*
 * Grades a played move can receive, each shown by IconHintObject as its own icon.
 */
package com.github.torrozo.chess_master

enum class IconHintEnum {
    BRILLIANT, GOOD, INTERESTING, DUBIOUS, MISTAKE, BLUNDER, OPENBOOK
}
