/*
 * Declares an empty public class with no fields or methods.
 */
package kd.bos.elasticsearch.request.filter;

public class SingleOperatorFilter {

}
