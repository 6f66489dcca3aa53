package com.zenvator.utilities;

import java.util.ArrayList;

/**
 * An ArrayList whose add ignores an element already held (by equals), so re-adding keeps one copy.
 */
public class UniqueArrayList<E> extends ArrayList<E> {

    @Override
    public boolean add(E e) {
        if (contains(e))
            return false;
        return super.add(e);
    }
}
