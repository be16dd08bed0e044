package data;

/** The state of a view that a view controller reports. */
public interface ViewState {
}
