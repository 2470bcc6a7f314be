/*
 * Holds consent groups as one public, mutable JSON string.
 */
package app.consent.cookie;

public class ConsentGroups {
    public String groupsJson;
}
