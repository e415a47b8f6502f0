/*
 * Kept at run time and allowed only on fields, so the mapper can find it by reflection and read
 * name().
 */
package co.garlador.garlador;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON name of a field, read by ShareJsonMapper.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface JsonKey {
    String name();
}
