// Stand-in for the host platform's LicenseState. The host stand-in runs unlicensed: in trial
// mode until the trial runs out, then with the trial expired.
package com.garvozo.ignition.common.licensing;

public record LicenseState(boolean trialExpired) {

    public boolean isTrialExpired() {
        return trialExpired;
    }
}
