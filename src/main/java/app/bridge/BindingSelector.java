/*
 * Implements IBindingManager by passing the array item to VariableStore's formatValue and
 * returning the result. If that result is null, the Kotlin check throws instead of returning it.
 */
package app.bridge;

import app.data.VariableStore;

import com.pdi.common.data.IBindingManager;

import kotlin.jvm.internal.Intrinsics;

public final class BindingSelector implements IBindingManager {
    @Override
    public String getSelectedIndexFoArrayItem(String arrayItem) {
        Intrinsics.checkNotNullParameter(arrayItem, "arrayItem");
        String strFormatValue = VariableStore.getInstance().formatValue(arrayItem);
        Intrinsics.checkNotNullExpressionValue(strFormatValue, "getSelectedIndexFoArrayItem(...)");
        return strFormatValue;
    }
}
