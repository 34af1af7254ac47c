/*
 * Maps plain Java objects to and from platform DynamicObject records by reflection. MetaDataEntity
 * on the class gives the entity number and an optional entry path, and MetaDataField on fields
 * gives the property name and the JSON and entry flags. Writing reads each annotated field through
 * its getter into a new record, descending the entry path first. Reading walks the record's
 * properties into matching setters and recurses into collection properties to build elements of
 * the field's generic type. Field names map to lower-case property names unless the annotation
 * supplies one.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataEntity;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataField;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Base class for annotated models: each MetaDataField needs a public getter and a setter named
 * get/set plus the field name with its first letter upper-cased.
 */
public class DynamicEntity {
    /**
     * Shared by every subclass; mismatches and reflection failures are logged here under this
     * class's name.
     */
    private static final Log LOG = LogFactory.getLog(DynamicEntity.class);

    //转DynamicObject
    protected DynamicObject genDynamicObject() {
        // Returns null, rather than throwing, when the subclass lacks MetaDataEntity, so callers
        // must check the result.
        MetaDataEntity metaDataEntity = this.getClass().getAnnotation(MetaDataEntity.class);
        if (metaDataEntity == null) {
            LOG.error("没有指定MetaDataEntity注解");
            return null;
        }
        String metaDataNumber = metaDataEntity.value();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(metaDataNumber);
        if (StringUtils.isNotEmpty(metaDataEntity.entryNumber())) {
            // entryNumber is a dot-separated path: for "a.b" a new row is added to collection a,
            // then a new row to collection b inside it. The fields go into that innermost row,
            // which is also what gets returned instead of the root record.
            String[] split = metaDataEntity.entryNumber().split("\\.");
            for (String entry : split) {
                dynamicObject = dynamicObject.getDynamicObjectCollection(entry).addNew();
            }
        }

        // Only fields declared on the concrete class are written, not inherited ones, and only
        // those carrying MetaDataField.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            MetaDataField metaDataField = field.getAnnotation(MetaDataField.class);
            if (metaDataField != null) {
                setValue(field, metaDataField, dynamicObject);
            }
        }
        return dynamicObject;
    }

    /**
     * Fills this instance from a record whose type name must equal the MetaDataEntity value; a
     * mismatch logs and returns null. A missing annotation or a null record throws
     * NullPointerException carrying the loaded message.
     */
    protected DynamicEntity genObjectFromDynamicObject(DynamicObject dynamicObject) {
        MetaDataEntity metaDataEntity = this.getClass().getAnnotation(MetaDataEntity.class);
        Objects.requireNonNull(metaDataEntity, ResManager.loadKDString("没有指定MetaDataEntity注解","DynamicEntity_5", "epm-emr-business"));
        Objects.requireNonNull(dynamicObject, ResManager.loadKDString("dynamicObject不允许为空","DynamicEntity_6", "epm-emr-business"));
        if (!dynamicObject.getDynamicObjectType().getName().equals(metaDataEntity.value())) {
            LOG.error("指定元数据" + metaDataEntity.value() + "和当前" + dynamicObject.getDynamicObjectType().getName() + "不匹配");
            return null;
        }
        setValue(this, dynamicObject);
        return this;
    }

    /**
     * Builds one element object from one collection row for the recursive read; the class needs an
     * accessible no-argument constructor.
     */
    private <T> T genObjectFromDynamicObject(DynamicObject dynamicObject,Class<T> clazz) {

        MetaDataEntity metaDataEntity = clazz.getAnnotation(MetaDataEntity.class);
        if (metaDataEntity == null) {
            LOG.error("没有指定MetaDataEntity注解");
            return null;
        }

        String entryNumber = metaDataEntity.entryNumber();
        // The expected type name is the last segment of entryNumber, so "a.b" gives "b", or the
        // entity number when there is no entry path.
        String entityName = StringUtils.isEmpty(entryNumber)?metaDataEntity.value():entryNumber.substring(entryNumber.lastIndexOf(".")+1);

        if (!dynamicObject.getDynamicObjectType().getName().equals(entityName)) {
            LOG.error("指定元数据和当前" + dynamicObject.getDynamicObjectType().getName() + "不匹配");
            return null;
        }
        try{
            // A failed instantiation or a type mismatch logs and returns null, and the caller then
            // drops that row.
            T t = clazz.newInstance();
            setValue(t, dynamicObject);
            return t;
        }catch (InstantiationException | IllegalAccessException e){
            LOG.error("生成对象失败",e);
        }
        return null;
    }

    private <T> void setValue(T instance, DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        Function<Field, String> fieldStringFunction = field -> {
            MetaDataField metaDataField = field.getAnnotation(MetaDataField.class);
            // Properties are matched by key: the annotation value if set, otherwise the field name
            // lower-cased, so field userName matches property username.
            return StringUtils.isNotEmpty(metaDataField.value())?metaDataField.value():field.getName().toLowerCase(Locale.ROOT);
        };
        // Fields are grouped by that key, so several fields can share one property and all their
        // setters are called; each setter is looked up with the field's own declared type as its
        // parameter.
        Map<String, Map<Field, Method>> field2Method = Arrays.stream(instance.getClass()
                        .getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(MetaDataField.class)).collect(
                        Collectors.groupingBy(fieldStringFunction,
                                Collectors.toMap(field -> field,
                                        field -> findFieldSetMethod(instance, field))));
        // Record properties without a matching field are ignored, and fields without a matching
        // property keep whatever value they had.
        properties.stream().filter(property -> field2Method.containsKey(property.getName()))
                .forEach(property -> {
                    if (property instanceof DynamicCollectionProperty) {
                        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(property);
                        // For a collection property, only the first field in map order is used to
                        // choose the collection type.
                        Field field = field2Method.get(property.getName()).entrySet().iterator().next().getKey();
                        Class<?> collectionClazz = field.getType();
                        try{
                            Collection collection = null;
                            // List fields get an ArrayList and Set fields get a HashSet; any other
                            // field type is logged as a mismatch and the property is skipped.
                            if(List.class.isAssignableFrom(collectionClazz)){
                                collection = new ArrayList();
                            }
                            if(Set.class.isAssignableFrom(collectionClazz)){
                                collection = new HashSet();
                            }
                            if(collection != null){
                                if(field.getGenericType() instanceof ParameterizedType){
                                    ParameterizedType parameterizedType = (ParameterizedType)field.getGenericType();
                                    Type[] typeArgs = parameterizedType.getActualTypeArguments();
                                    if(typeArgs != null && typeArgs.length>0){
                                        // The element class is loaded by the name of the first
                                        // type argument, so a field declared List<Foo> builds Foo
                                        // objects. A raw field type leaves the collection empty,
                                        // but it is still set.
                                        Class<?> elementClass = Class.forName(typeArgs[0].getTypeName());
                                        for (DynamicObject object : dynamicObjectCollection) {
                                            Object entry = genObjectFromDynamicObject(object,elementClass);
                                            if(Objects.nonNull(entry)){
                                                collection.add(entry);
                                            }
                                        }
                                    }
                                }
                                // Rows that failed to convert are absent, so the collection can be
                                // shorter than the record's collection.
                                setValue(instance, property, field2Method, collection);
                            }else{
                                LOG.error("集合对象生成失败，字段"+field.getName()+"类型不匹配");
                            }

                        }catch (ClassNotFoundException e){
                            LOG.error("集合对象生成失败",e);
                        }
                    } else {
                        Object valueFast;
                        // Base data properties are read as their id through the property name plus
                        // "_id", so the Java field receives the id rather than the referenced
                        // record.
                        if (property instanceof BasedataProp) {
                            valueFast = dynamicObject.get(property.getName() + "_id");
                        } else if (property instanceof MuliLangTextProp) {
                            // Multilingual text is reduced to its getLocaleValue string; a missing
                            // value becomes null.
                            valueFast = Optional.ofNullable((OrmLocaleValue) property.getValueFast(dynamicObject)).map(OrmLocaleValue::getLocaleValue).orElseGet(()-> null);
                        } else {
                            valueFast = property.getValueFast(dynamicObject);
                        }
                        setValue(instance, property, field2Method, valueFast);
                    }
                });
    }

    /**
     * Invokes every setter grouped under the property name, and skips null values so those fields
     * keep their defaults. JSON-flagged fields receive the value's string parsed into the field's
     * type. Any reflection or parse failure is rethrown as KDBizException with the original
     * message.
     */
    private <T> void setValue(T instance, IDataEntityProperty property,
            Map<String, Map<Field, Method>> field2Method, Object valueFast) {
        Map<Field, Method> method = field2Method.get(property.getName());
        if (method != null && valueFast != null) {
            try {
                for (Map.Entry<Field, Method> entry : method.entrySet()) {
                    Field k = entry.getKey();
                    Method v = entry.getValue();
                    MetaDataField annotation = k.getAnnotation(MetaDataField.class);
                    if (annotation.isJson()) {
                        Object json = JSONUtils.parse(valueFast.toString(), k.getType());
                        v.invoke(instance,json);
                    }else {
                        v.invoke(instance,valueFast);
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
    }

    private void setValue(Field field, MetaDataField metaDataField, DynamicObject dynamicObject) {
        // Writes one field into the record under its property key, which is the annotation value
        // or the field name lower-cased.
        String metaDataFieldNumber = StringUtils.isEmpty(metaDataField.value()) ? field.getName().toLowerCase(Locale.ENGLISH) : metaDataField.value();
        try {
            Object value = getFieldValue(field);
            // Null field values are skipped, so the record keeps the default for that property.
            if (value == null) {
                return;
            }
            if(metaDataField.isJson()){
                // JSON-flagged values become a string before the entry check, so an entry field
                // marked JSON stores that string in one new row.
                value = JSONUtils.toString(value);
            }
            if(metaDataField.isEntry()){
                // Entry fields use the same key for the collection and for the value inside each
                // new row. A nested DynamicEntity becomes one row copied from its own generated
                // record, an Iterable adds one row per element, and any other value goes into a
                // single row.
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(metaDataFieldNumber);
                if(dynamicObjectCollection == null){ //如果没有设置实体，则不赋值
                    return;
                }
                if(value instanceof DynamicEntity){
                    copyDynamicObject((DynamicEntity) value, dynamicObjectCollection.addNew());
                }else if(value instanceof Iterable){
                    ((Iterable) value).iterator().forEachRemaining(v->{
                        if(v instanceof DynamicEntity){
                            copyDynamicObject((DynamicEntity) v, dynamicObjectCollection.addNew());
                        }else{
                            dynamicObjectCollection.addNew().set(metaDataFieldNumber,v);
                        }
                    });
                }else {
                    dynamicObjectCollection.addNew().set(metaDataFieldNumber,value);
                }
            }else {
                dynamicObject.set(metaDataFieldNumber,value);
            }
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            // Getter lookup or call failures are logged with the field name and rethrown as
            // KDBizException with the cause's message.
            LOG.error("获取" + field.getName() + "值异常", e);
            throw new KDBizException(e.getMessage());
        }
    }

    private Object getFieldValue(Field field) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Reads through the public getter, not the field itself, so a getter that computes its
        // value decides what is stored.
        Method methodName = findFieldGetMethod(this, field);
        return methodName.invoke(this);
    }

    private String findFieldMethodName(Field field, String methodPrefix) {
        // For field "enabled" and prefix "is" this gives "isEnabled"; only the first character is
        // upper-cased.
        return methodPrefix + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
    }

    /**
     * Looks for a public no-argument get method, and for Boolean or boolean fields falls back to
     * the is form. Any other miss throws KDBizException with a generic message.
     */
    private <T> Method findFieldGetMethod(T instance, Field field) {
        String methodName = findFieldMethodName(field, "get");
        try {
            Method method = instance.getClass().getMethod(methodName);
            ReflectionUtils.makeAccessible(method);
            return method;
        } catch (NoSuchMethodException e) {
            if (field.getType() == Boolean.class || field.getType() == boolean.class) {
                methodName = findFieldMethodName(field, "is");
                try {
                    Method method = instance.getClass().getMethod(methodName);
                    ReflectionUtils.makeAccessible(method);
                    return method;
                } catch (NoSuchMethodException ex) {
                    throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("执行失败，请查看执行日志。", "DynamicEntity_4", "epm-emr-business")));
                }
            } else {
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("执行失败，请查看执行日志。", "DynamicEntity_4", "epm-emr-business")));
            }

        }
    }

    private <T> Method findFieldSetMethod(T instance, Field field) {
        String methodName = findFieldMethodName(field, "set");
        // Returns null when no setter taking the field's type is found; a found setter is made
        // accessible before it is returned.
        Method method = ReflectionUtils.findMethod(instance.getClass(), methodName, field.getType());
        if (method != null) {
            ReflectionUtils.makeAccessible(method);
        }
        return method;
    }

    private void copyDynamicObject(DynamicEntity v,DynamicObject dynamicObject){
        // The nested entity builds its record from its own annotations; after the copy the id is
        // set explicitly so the new row carries the same id.
        DynamicObject fromDynamicObject = v.genDynamicObject();
        DynamicObjectUtils.copy(fromDynamicObject,dynamicObject);
        dynamicObject.set("id",fromDynamicObject.get("id"));
    }
}
