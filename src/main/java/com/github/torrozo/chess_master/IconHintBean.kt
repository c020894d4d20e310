/*
 * Pairs a hint target with its icon hint list, both as strings.
 */
package com.github.torrozo.chess_master

data class IconHintBean(var targetHint: String, var iconHintList: String)
