package android.databinding;

/**
 * Stand-in for the interface the 1.x data-binding compiler generated into every app; absent from
 * com.android.databinding:library:1.3.1. The app has no instance binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
