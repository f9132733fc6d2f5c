package de.solnotor.bpc.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Hands out customized Jackson mappers for callers that may change a mapper's configuration while
 * they hold it; taken mappers go back with {@link #restore(ObjectMapper)}.
 */
public class ObjectMapperPool {

    private static final int MAX_IDLE_MAPPERS = 16;
    private static final ObjectMapperPool INSTANCE = new ObjectMapperPool();

    private final BlockingQueue<ObjectMapper> idleMappers = new ArrayBlockingQueue<>(MAX_IDLE_MAPPERS);

    private ObjectMapperPool() {
    }

    public static ObjectMapperPool getInstance() {
        return INSTANCE;
    }

    /**
     * A new mapper with the program's settings: unknown properties are ignored and empty beans are
     * written as empty objects.
     */
    public static ObjectMapper createCustomizedObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return mapper;
    }

    /**
     * An idle mapper of the pool, or a new one when none is idle.
     */
    public ObjectMapper take() {
        ObjectMapper mapper = idleMappers.poll();
        return mapper != null ? mapper : createCustomizedObjectMapper();
    }

    /**
     * Gives a taken mapper back; it is dropped when the pool is full.
     */
    public void restore(ObjectMapper mapper) {
        if (mapper != null) {
            idleMappers.offer(mapper);
        }
    }
}
