/*
 * The kinds of governance data, each given its own storage reporter.
 */
package kd.bos.govern;

public enum GovernDataType {
    EVENT_DATA
}
