// Stand-in for volxfastscroll's @ValueArea (com.volcaniccoder.volxfastscroll): marks the field whose first letter names an item's section.
package com.volcaniccoder.volxfastscroll;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ValueArea {
}
