package website.orderapp.core.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One actionable button on an order: the action plus its label and icon. */
data class OrderAction(
    val act: String,
    val label: String,
    val icon: ImageVector,
    val primary: Boolean = false,
    /** Confirmation text, when the action is confirmed first. */
    val confirm: String? = null,
    /** Prompt label for a code the action needs, if any. */
    val codePrompt: String? = null,
    /** Field label for an optional note, if any. */
    val notePrompt: String? = null,
)
