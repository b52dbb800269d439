package android.databinding;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the class the 1.x data-binding compiler generated into every app; the
 * com.android.databinding:library:1.3.1 AAR needs it and does not ship it. DataBindingUtil's static
 * initializer does new DataBinderMapper(); ViewDataBinding reads TARGET_MIN_SDK. The instance
 * created that way hands every call to the app's mapper and to the mappers that it lists in
 * collectDependencies(). Subclasses that do not override a method fall back to "not found".
 */
public class DataBinderMapper {
    public static final int TARGET_MIN_SDK = 18;   // the manifest's minSdkVersion

    private List<DataBinderMapper> mappers;

    public DataBinderMapper() {
    }

    private List<DataBinderMapper> mappers() {
        if (getClass() != DataBinderMapper.class) {
            return Collections.emptyList();          // running as the app mapper or a dependency
        }
        if (mappers == null) {
            DataBinderMapper app = new com.ixmeria.temppal.DataBinderMapperImpl();
            List<DataBinderMapper> all = new ArrayList<DataBinderMapper>();
            all.add(app);
            all.addAll(app.collectDependencies());
            mappers = all;
        }
        return mappers;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        for (DataBinderMapper m : mappers()) {
            ViewDataBinding b = m.getDataBinder(bindingComponent, view, layoutId);
            if (b != null) return b;
        }
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        for (DataBinderMapper m : mappers()) {
            ViewDataBinding b = m.getDataBinder(bindingComponent, views, layoutId);
            if (b != null) return b;
        }
        return null;
    }

    public int getLayoutId(String tag) {
        for (DataBinderMapper m : mappers()) {
            int id = m.getLayoutId(tag);
            if (id != 0) return id;
        }
        return 0;
    }

    public String convertBrIdToString(int id) {
        for (DataBinderMapper m : mappers()) {
            String s = m.convertBrIdToString(id);
            if (s != null) return s;
        }
        return null;
    }

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
