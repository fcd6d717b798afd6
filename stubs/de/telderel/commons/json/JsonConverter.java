package de.telderel.commons.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Replacement for the maker's commons library, which can't be had: JSON through Jackson.
 */
public class JsonConverter
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJson(Object object) throws JsonProcessingException
    {
        return MAPPER.writeValueAsString(object);
    }
}
