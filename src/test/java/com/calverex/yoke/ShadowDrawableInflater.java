package com.calverex.yoke;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fix, not a test. AppCompat 23.2.1 gives every AppCompatActivity a TintResources made with
 * the deprecated Resources constructor, whose class loader is the JVM's system loader. On a phone
 * that loader holds the framework; here it holds the uninstrumented android-all jar, so framework
 * drawables named by class (the ProgressBar spinner's AnimationScaleListDrawable) fail to inflate.
 * Drawable classes are loaded by the sandbox's loader instead, as the framework's own are.
 */
@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {
    @RealObject
    private Object realInflater;

    @Implementation
    protected void __constructor__(Resources resources, ClassLoader classLoader) {
        Shadow.invokeConstructor(realInflater.getClass(), realInflater,
                ClassParameter.from(Resources.class, resources),
                ClassParameter.from(ClassLoader.class, Resources.class.getClassLoader()));
    }
}
