package cz.dorvezo.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Custom layout inflater factory. Views are created through the activity's
 * delegate if possible, otherwise through reflection, and failures to create
 * a view are reported to the log.
 */
public class LayoutInflaterFactory
{
	private static final Log LOG = new Log(LayoutInflaterFactory.class);
		
	/**
	 * Signature of constructor of views.
	 */
    private static final Class<?>[] CONSTRUCTOR_SIGNATURE = new Class<?>[] {
    	Context.class,
    	AttributeSet.class
    };
    
    /**
	 * Prefixes of views classes, the reason for this is that the createView could
	 * have passed the class name without the package name.
     */
    private static final String[] PREFIXES = new String[] {
    	"android.view.",
    	"android.widget.",
    	"android.webkit.",
    	"android.app."
    };
    
    /**
     * Class that caches the information regarding how the view can be created. Constructor
     * is NULL in case that the view is incompatible.
     */
    private static class Info
    {
    	@NonNull Class<? extends View> cls;
    	@Nullable Constructor<? extends View> constructor;
    	
    	Info(@NonNull Class<? extends View> cls)
    		throws NoSuchMethodException
    	{
    		this.cls = cls;
	        try {
				// A class lacking the (Context, AttributeSet) constructor is still cached, with a
				// null constructor, so the lookup is not repeated.
				constructor = cls.getConstructor(CONSTRUCTOR_SIGNATURE);
			}
	        catch(NoSuchMethodException e) {
	        	constructor = null;
			}
    	}
    }
    
    /**
     * Cache of view infos keyed by view name, so that reflection lookups
     * are done only once per name.
     */
    private static HashMap<String, Info> sInfoMap = new HashMap<>();
    
    protected static class Factory implements LayoutInflater.Factory2
    {
    	@Nullable
		@Override
		public View onCreateView(@NonNull final String name,final @NonNull  Context context, @NonNull final AttributeSet attrs)
		{
    		return createView(null, name, context, attrs);
		}
		
    	@Nullable
		@Override
		public View onCreateView(@Nullable final View parent, @NonNull final String name, @NonNull final Context context, @NonNull final AttributeSet attrs)
		{
    		return createView(parent, name, context, attrs);
		}
    	
    }
    
    /**
     * Create the Layout inflater that exposes the given activity for inflating.
     * @param activity Activity.
     * @return the LayoutInflater.
     */
    @NonNull
    public static LayoutInflater create(@NonNull Activity activity)
    {
    	final LayoutInflater inflater = LayoutInflater.from(activity);
    	// setFactory2 throws if the inflater already has a factory; LayoutInflater.from returns
    	// the context's own inflater, so this can run only once per activity.
    	inflater.setFactory2(new Factory());
    	return inflater;
    }
    
    /**
     * Given the fully qualified view name, find relevant Info by
     * loading the class directly from the name.
     * @param name The name of the view to be created.
     * @return Info for the view or NULL in case that the class could be not loaded.
     */
    @Nullable
    private static Info getInfoExact(@NonNull String name)
    {
    	// containsKey rather than get, because a cached null marks a short name that matched no
    	// prefix.
    	if(sInfoMap.containsKey(name))
    		return sInfoMap.get(name);

		try
		{
			final Class<? extends View> cls =
					AndroidUtil.getContext()
							.getClassLoader()
							.loadClass(name)
							.asSubclass(View.class);

			final Info info = new Info(cls);
			sInfoMap.put(name, info);
			return info;
		}
        catch(Exception e) {
        	// Failures here are not cached, so a bad qualified name is retried on every lookup. A
        	// class that is not a View also fails here, through asSubclass.
        	return null;
		}
    }
    
    /**
     * Given the view name, find relevant Info. A name without a package
	 * is tried with all the known prefixes, a qualified name is loaded
	 * directly. At the end the info is non-null in case of success.
     * @param name The name of the view to be created.
     * @return Info for the view
     */
    @Nullable
    private static Info getInfo(@NonNull String name)
    {
    	if(sInfoMap.containsKey(name))
    		return sInfoMap.get(name);
    	
    	// Example: "TextView" tries android.view.TextView, then android.widget.TextView, stopping
    	// at the first that loads. The result, null included, is cached under the short name.
    	if(name.indexOf('.') < 0)
    	{
    		Info info = null;
    		for(String prefix : PREFIXES)
			{
	            info = getInfoExact(prefix + name);
	            if(info != null)
	            	break;
            }
    		sInfoMap.put(name, info);
            return info;
    	}
    	
    	return getInfoExact(name);
    }
    
    /**
     * Create the view and make sure that the errors are reported.
     * 
     * @param parent Parent view.
     * @param name Name of the view to be created.
     * @param context Context.
     * @param attrs Attributes for the view.
     * @return The created view.
     */
    @Nullable
    private static View createView(@Nullable final View parent,
            @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs)
    {
    	// The AppCompat delegate gets the first chance to create the view; reflection is used only
    	// when no delegate exists or it returns null.
    	AppCompatDelegate delegate = context instanceof Activity ? ((Activity) context).getDelegate() : null;
    	View view = delegate == null ? null : delegate.createView(parent, name, context, attrs);

    	if(view == null)
		{
			final Info info = getInfo(name);
			if(info == null)
			{
				LOG.error("Unknown view %s", name);
				return null;
			}
			
			if(info.constructor == null)
			{
				LOG.error("No default constructor for %s", name);
				return null;
			}
			
			try
			{
				// Arguments must match CONSTRUCTOR_SIGNATURE in order: context, then attributes.
				view = info.constructor.newInstance(context, attrs);
			}
			catch(Exception e)
			{
				LOG.error("Failed to inflate %s: %s", name, e);
				return null;
			}
		}
		
		return view;
    }

    @Nullable
	public static Class<? extends View> findViewClass(@NonNull String tag)
	{
		final Info info = getInfo(tag);
		// Same lookup as inflation, so an unknown tag yields null.
		return info == null ? null : info.cls;
	}
}
