package com.android.databinding.library.baseAdapters;

import android.databinding.DataBinderMapper;

/**
 * Stand-in: the mapper of the data-binding adapters library, named by the app's
 * collectDependencies(); adapters 1.3.1 has no such class and no layouts, so it maps nothing.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}
