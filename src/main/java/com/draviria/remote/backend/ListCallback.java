/*
 * Receives a loaded list of items, or an empty signal instead of a list.
 */
package com.draviria.remote.backend;

import java.util.List;

public interface ListCallback<T> {
    void onLoaded(List<T> data);
    void onEmpty();
}
