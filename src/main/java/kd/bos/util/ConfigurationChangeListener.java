/*
 * A callback interface that receives a changed key and its new value.
 */
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
