/*
 * Filled through its setters from the bulk reply body. items keeps each reply item as a raw map,
 * in the order of the keys sent.
 */
package kd.bos.elasticsearch.response;

import java.util.List;
import java.util.Map;

/**
 * The answer to a bulk delete. errors is true when any item failed.
 */
public class DeleteResponse implements ESResponseData {

    private boolean errors;

    private List<Map<String, Object>> items;

    public boolean getErrors() {
        return errors;
    }

    public void setErrors(boolean errors) {
        this.errors = errors;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }
}
