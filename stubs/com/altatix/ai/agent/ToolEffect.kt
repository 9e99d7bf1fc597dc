// Stand-in for the outside agent runtime's tool effect: whether a tool only reads or also changes something.
package com.altatix.ai.agent

enum class ToolEffect {
    READ,
}
