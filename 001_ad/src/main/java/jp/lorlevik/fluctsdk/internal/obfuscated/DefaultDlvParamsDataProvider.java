/*
 * Passes three fixed strings to its superclass constructor and exposes the result as a
 * DlvParamsProvider.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import jp.lorlevik.fluctsdk.shared.DlvParamsDataProviderImpl;

public class DefaultDlvParamsDataProvider extends DlvParamsDataProviderImpl implements DlvParamsProvider {
    public DefaultDlvParamsDataProvider() {
        super("9.15.3", "ExampleSdk", "9.15.3");
    }
}
