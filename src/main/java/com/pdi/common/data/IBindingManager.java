package com.pdi.common.data;

/**
 * Resolves the selected index of an array item path such as "Data.items[selected]".
 */
public interface IBindingManager {
    String getSelectedIndexFoArrayItem(String arrayItem);
}
