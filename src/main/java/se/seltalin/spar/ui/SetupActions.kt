package se.seltalin.spar.ui

import se.seltalin.spar.record.SetupStep

// The setup screen's bundle of actions.
class SetupActions(val primary: (SetupStep) -> Unit, val appSettings: () -> Unit)
