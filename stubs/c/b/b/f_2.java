// Stand-in for the request/download client's request priority (as the app calls it `c.b.b.f_2`):
// HIGH requests run on a worker thread of higher priority.
package c.b.b;

/**
 * Only two levels here; the library's Priority also has LOW and IMMEDIATE.
 */
public enum f_2 {
    MEDIUM,
    HIGH
}
