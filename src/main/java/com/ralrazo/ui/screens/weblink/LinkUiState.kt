/*
 * States the link and unlock screens show: linking moves through Waiting, ConfirmSafetyNumber and
 * then Linked or Failed, and unlocking through Locked and then Unlocked or UnlockFailed, each
 * failure carrying its own enum.
 */
package com.ralrazo.ui.screens.weblink

/** What the link and unlock screens show. */
sealed interface LinkUiState {
    data object Connecting : LinkUiState
    data class Waiting(val url: String) : LinkUiState
    data class ConfirmSafetyNumber(val digits: String) : LinkUiState
    data object Linked : LinkUiState
    data class Failed(val failure: LinkFailure) : LinkUiState
    data object Unlocking : LinkUiState
    data class Locked(val url: String) : LinkUiState
    data class UnlockFailed(val failure: UnlockFailure) : LinkUiState
    data object Unlocked : LinkUiState
}

enum class LinkFailure { RelayUnreachable, CodeExpired, Interrupted, Declined }

enum class UnlockFailure { RelayUnreachable, Expired, Refused }
