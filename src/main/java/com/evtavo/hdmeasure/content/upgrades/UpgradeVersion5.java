/*
 * Runs BaseUpgrade's contract-driven schema reconciliation unchanged, reporting progress to the
 * given callback.
 */
package com.evtavo.hdmeasure.content.upgrades;

import com.evtavo.hdmeasure.interfaces.IUpgradeProgressCallback;

public class UpgradeVersion5 extends BaseUpgrade {
    public UpgradeVersion5(IUpgradeProgressCallback callback) {
        super(callback);
    }
}
