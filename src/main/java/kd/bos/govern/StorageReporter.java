package kd.bos.govern;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores each record's data2map() as one line of the log named for its data type.
 */
public class StorageReporter {

    private final Logger logger;

    StorageReporter(GovernDataType type) {
        this.logger = LoggerFactory.getLogger(type.name());
    }

    public void reporter(GovernPoJo pojo) {
        logger.info(pojo.data2map().toString().replace("\r", "\\r").replace("\n", "\\n"));
    }

    public void reporter(List<GovernPoJo> pojos) {
        for (GovernPoJo pojo : pojos) {
            reporter(pojo);
        }
    }
}
