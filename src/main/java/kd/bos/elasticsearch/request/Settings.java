/*
 * Each setter returns this, so calls chain after build(). No range is checked: zero or negative
 * values are stored as given. ElasticSearchFactoryTest expects the same 8000, 5 and 2 as region
 * config defaults.
 */
package kd.bos.elasticsearch.request;

/**
 * Index settings. build() gives the defaults: 5 shards, 2 replicas and a total fields limit of
 * 8000.
 */
public class Settings {

    private int numberOfShards = 5;

    private int numberOfReplicas = 2;

    private int totalFieldsLimit = 8000;

    public static Settings build() {
        return new Settings();
    }

    public Settings numberOfReplicas(int numberOfReplicas) {
        this.numberOfReplicas = numberOfReplicas;
        return this;
    }

    public Settings numberOfShards(int numberOfShards) {
        this.numberOfShards = numberOfShards;
        return this;
    }

    public Settings totalFieldsLimit(int totalFieldsLimit) {
        this.totalFieldsLimit = totalFieldsLimit;
        return this;
    }

    public int getNumberOfShards() {
        return numberOfShards;
    }

    public int getNumberOfReplicas() {
        return numberOfReplicas;
    }

    public int getTotalFieldsLimit() {
        return totalFieldsLimit;
    }
}
