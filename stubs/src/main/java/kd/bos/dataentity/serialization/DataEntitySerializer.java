// Stand-in for the host platform: writes an object as JSON text.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {
    public static String serializerToString(Object obj, DataEntitySerializerOption option) {
        // The option is ignored in this stub, unlike the platform serializer, whose output follows
        // it.
        return SerializationUtils.toJsonString(obj);
    }
}
