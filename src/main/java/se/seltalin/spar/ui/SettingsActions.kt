package se.seltalin.spar.ui

// The Settings screen's bundle of actions.
class SettingsActions(
    val onInterval: (Int) -> Unit,
    val onReminders: (Boolean) -> Unit,
    val onFused: (Boolean) -> Unit,
    val onAppSettings: () -> Unit,
    val onDisplaySettings: () -> Unit,
    val onLocationSettings: () -> Unit,
    val onChooseGpxFolder: () -> Unit,
    val onAutoStart: (Boolean) -> Unit,
    val onAutoSave: (Boolean) -> Unit,
    val onAutoDryRun: (Boolean) -> Unit,
    val onHomeHere: () -> Unit,
    val onFaltkarta: () -> Unit,
    val onDownload: () -> Unit,
    val onBack: () -> Unit,
)
