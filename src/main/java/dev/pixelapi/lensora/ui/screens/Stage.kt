/*
 * Lists the states a screen can be in, from ready to paywall-blocked.
 */
package dev.pixelapi.lensora.ui.screens

enum class Stage { READY, RUNNING, RESULT, ERROR, BLOCKED_PAYWALL }
