package kd.bos.govern;

import java.util.Map;

/**
 * A governance record, stored as the map of its fields.
 */
public abstract class GovernPoJo {

    public abstract Map<String, Object> data2map();
}
