package lordaro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an operation, or a class of operations, to the tools that list them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface LordaroMetaData {

  String name() default "";

  String description() default "";

  String categoryName() default "";

  String[] categoryTags() default {};

}
