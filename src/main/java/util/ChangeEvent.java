package util;

/**
 * What the observable stores (EskomStatusStore, OutlookState, ZoneSelector) hand their observers:
 * only that something changed. Observers read the store itself for the new state.
 */
public class ChangeEvent {
}
