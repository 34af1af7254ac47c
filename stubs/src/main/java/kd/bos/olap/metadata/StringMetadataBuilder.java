// Stand-in for the host platform: reads cube members as their numbers (strings).
package kd.bos.olap.metadata;

public class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}
