/*
 * Adds cloud softphone behaviour to SoftphoneApplication. It loads the initial screen config
 * lazily from assets, locates the provisioning file and the unpacked theme, picks fonts and
 * account forms, and saves and refreshes the provisioning. A reset takes two steps: requestReset
 * stores a flag in shared preferences, and resetIfRequested acts on it after the native library
 * loads and again when the app terminates. Reprovisioning reads the cloud id from the saved
 * provisioning file, fetches fresh provisioning, saves it, recreates the engine context, and
 * reports the outcome through AndroidUtil.handler.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicReference;

public class CloudphoneApplication extends SoftphoneApplication
{
    // Login activity alias
    public static final String ALIAS_LOGIN = "cz.dorvezo.cloudsoftphone.LoginAlias";

    private static final String RESET = "reset";

    /**
     * Starts as null and then holds the loaded InitialScreen. If loading yields null, it holds
     * this AtomicReference itself as a marker, so loading is not retried; getInitialScreen turns
     * the marker back into null.
     */
    private final AtomicReference<Object> mInitialScreen = new AtomicReference<>();

    /**
     * Uses double-checked locking. A lock-free read serves the common case, and the re-read inside
     * the lock ensures only one thread loads. An exception from loadInitialScreen leaves the
     * reference null, so a later call tries again.
     */
    public InitialScreen getInitialScreen()
    {
        Object initialScreen = mInitialScreen.get();
        if (initialScreen == null)
        {
            synchronized (mInitialScreen)
            {
                initialScreen = mInitialScreen.get();
                if (initialScreen == null)
                {
                    initialScreen = loadInitialScreen();
                    if (initialScreen == null)
                        initialScreen = mInitialScreen; // set to self to avoid further re-try
                    mInitialScreen.set(initialScreen);
                }
            }
        }
        return initialScreen == mInitialScreen ? null : (InitialScreen) initialScreen;
    }

    @Override
    protected void onLibraryLoaded()
    {
        super.onLibraryLoaded();
        // A reset requested during the previous run is carried out as soon as the library is up.
        // The listener also handles a request made during this run when the app terminates.
        resetIfRequested();
        onTerminated.add((Application.OnTerminated) CloudphoneApplication::resetIfRequested);
    }

    @NonNull
    public static CloudphoneApplication instance()
    {
        return (CloudphoneApplication)AndroidUtil.getApplicationContext();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Parses "initialScreen.xml" from the app's assets. Unparseable XML throws a RuntimeException
     * and an I/O failure throws an IllegalStateException, so a value is returned only when loading
     * succeeds.
     */
    @NonNull
    public InitialScreen loadInitialScreen()
    {
        try {
            final Xml xml = Xml.parse(getAssets().open("initialScreen.xml"));
            if (xml == null)
                throw new RuntimeException("Failed to parse initial screen XML");
            return new InitialScreen(xml);
        } catch (IOException e) {
            LOG.error("Failed to load initial screen XML: %s", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * The theme directory sits next to the downloaded zip and is named after it without its
     * extension; for example, dir/theme.zip gives dir/theme. The zip's name must contain a dot,
     * otherwise lastIndexOf returns -1 and substring throws.
     */
    @Nullable
    @Override
    public File getThemePath()
    {
        File zip = CloudphoneContext.getDownloadedThemeZip();
        if (zip == null)
            return null;
        String name = zip.getName();
        return new File(zip.getParent(), name.substring(0, name.lastIndexOf('.')));
    }

    /**
     * Reloads the theme, then reports the result. If the current context is an Activity whose
     * content view is a CoordinatorLayout or sits directly in one, a long Snackbar is shown;
     * otherwise a toast.
     */
    public void onReprovisioningResult(boolean result)
    {
        LOG.debug("reprovisioning done");
        Theme.instance().reload();

        Context context = AndroidUtil.getContext();
        if (context instanceof Activity)
        {
            View view = ((Activity)context).getContentView();
            if (view != null && (view instanceof CoordinatorLayout || view.getParent() instanceof CoordinatorLayout))
            {
                Snackbar snackbar = Snackbar.make(view, result ? R.string.reprovisioning_success : R.string.reprovisioning_fail,
                        Snackbar.LENGTH_LONG);
                ViewUtil.applyFontToSnackbar(snackbar);
                snackbar.show();
                return;
            }
        }
        AndroidUtil.toast(true, result ? R.string.reprovisioning_success : R.string.reprovisioning_fail);
    }

    public File getProvisioningFile()
    {
        // Lives in the app-private directory that getDir("data") returns.
        return new File(getDir("data", MODE_PRIVATE), "provisioning.xml");
    }

    @Override
    public boolean isProvisioned()
    {
        // Both the engine's provisioned state and the file on disk are required.
        return super.isProvisioned() && getProvisioningFile().exists();
    }

    @Override
    public boolean isTestProvisioning()
    {
        // A provisioning code ending in "*" marks test provisioning. The result is always false
        // before Instance.preferences exists.
        return Instance.preferences != null && CloudphoneContext.instance().provCode.get().endsWith("*");
    }

    @Override
    public boolean isTestBuild()
    {
        // Any build whose stored release secret does not match counts as a test build.
        return !CloudphoneContext.releaseSecretMatches(CloudphoneContext.getReleaseSecret());
    }

    /**
     * Maps the face to a font resource looked up by name at runtime; MEDIUM uses "font_bold".
     * getIdentifier returns 0 when the resource is absent, and then the superclass font is used.
     */
    @Override
    public Typeface getFont(Application.FontFace fontFace)
    {
        String resName;
        switch (fontFace)
        {
            case LIGHT:  resName = "font_light";   break;
            case MEDIUM: resName = "font_bold"; break;
            default:   resName = "font_regular"; break;
        }
        int fontRes = getResources().getIdentifier(resName, "font", getPackageName());
        return fontRes > 0 ? ResourcesCompat.getFont(this, fontRes) : super.getFont(fontFace);
    }

    /**
     * Returns "editaccount" only for a known account whose import is not pending. An empty alias,
     * an unknown alias or a pending import gives "newaccount".
     */
    @Override
    public String getFormName(String alias)
    {
        if (TextUtils.isEmpty (alias))
        {
            return "newaccount";
        }
        else
        {
            AccountXml account = Instance.Registration.getAccount(alias);
            return (account != null && !account.isImportPending()) ? "editaccount" : "newaccount";
        }
    }

    /**
     * Asks for the app to be reset to its unprovisioned state at the next chance.
     */
    public static void requestReset()
    {
        // The flag is kept in its own preferences file, also named "reset". apply() writes it to
        // disk asynchronously.
        instance().getSharedPreferences(RESET, MODE_PRIVATE).edit().putBoolean(RESET, true).apply();
    }

    /**
     * Forgets the provisioning, the theme, the accounts and the settings when a reset was asked for.
     */
    public static void resetIfRequested()
    {
        CloudphoneApplication app = instance();
        if (!app.getSharedPreferences(RESET, MODE_PRIVATE).getBoolean(RESET, false))
            return;
        LOG.info("Resetting to the unprovisioned state");
        // The theme path is computed before any file is deleted. Deletion covers the provisioning
        // file, then the zip, then the unpacked theme; after that the engine is reset, the
        // preferences are cleared and the theme is reloaded.
        File themePath = app.getThemePath();
        delete(app.getProvisioningFile());
        delete(CloudphoneContext.getDownloadedThemeZip());
        if (themePath != null)
            delete(themePath);
        Instance.reset();
        // Clearing the "reset" preferences also removes the flag, so each request causes one
        // reset.
        for (String name : new String[] {"gui", "cloudphone", RESET})
            app.getSharedPreferences(name, MODE_PRIVATE).edit().clear().apply();
        Theme.instance().reload();
    }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. listFiles
     * returns null for a plain file or a missing path, so those are deleted directly.
     */
    private static void delete(@NonNull File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    /**
     * Writes the provisioning XML to the provisioning file.
     *
     * @return whether it was written
     */
    public boolean saveProvisioning(@NonNull Xml provisioning)
    {
        File file = getProvisioningFile();
        // Writes the XML as UTF-8 over any existing file. Try-with-resources closes the writer,
        // and a failure while writing or closing returns false.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
        {
            out.write(provisioning.toString());
            return true;
        }
        catch (IOException e)
        {
            LOG.error("Failed to write %s: %s", file, e);
            return false;
        }
    }

    /**
     * Creates the engine's context from the provisioning, and the app's settings, which the
     * provisioning's {@code <gui>} element sets.
     */
    @Override
    public void createContext(@Nullable Xml provisioning)
    {
        // The engine context is created even when provisioning is null. App settings are applied
        // only when the provisioning has a <gui> child.
        Instance.create(provisioning);
        CloudphoneContext context = new CloudphoneContext();
        Xml settings = provisioning == null ? null : provisioning.getChild("gui");
        if (settings != null)
            context.set(settings);
    }
    @Override
    public boolean isProviderListAvailable(){return false;}
    @Override
    public boolean isZrtpEnabled(){return false;}
    /**
     * Gets the provisioning of the app's cloud id again and applies it; the result is reported to
     * {@link #onReprovisioningResult(boolean)}.
     */
    public void reprovision()
    {
        // Any missing step gives a false result: no readable file, no "id" attribute, no
        // provisioning from the cloud, or a failed save. The engine context is recreated only on
        // success.
        Xml current = Xml.load(getProvisioningFile());
        String cloudId = current == null ? null : current.getAttribute("id");
        Xml provisioning = cloudId == null ? null : Instance.Cloud.getProvisioning(cloudId);
        boolean result = provisioning != null && saveProvisioning(provisioning);
        if (result)
            Instance.create(provisioning);
        // The result is posted through AndroidUtil.handler instead of being reported inline, so
        // onReprovisioningResult runs after this method returns.
        AndroidUtil.handler.post(() -> onReprovisioningResult(result));
    }
}
