/*
 * Shares a text, an optional link and an optional image through an external composer app, and
 * reports the outcome to native code by handle. doTweet claims the single pending slot in m_handle
 * and checks that the app is installed. It then registers this object as a lifecycle listener and
 * launches the composer on the main thread. onActivityResult then revokes the image grant, deletes
 * the image and answers the stored handle. Error codes passed back are 0 when the app is missing,
 * 1 when a request is in flight, and 3 when launching fails or the composer returns without
 * success.
 */
package com.eltanix.bf_twitter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.error.PlatformError;
import com.eltanix.bf_core.information.Information;
import com.eltanix.bf_core.jni.NativeHandle;

import java.io.File;

public class Twitter extends LifecycleListener
{
    public interface ResponseCallback
    {
        void call(int error_code, Exception e);
    }

    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static final String TWITTER_CLASS_NAME = "com.twitter.android.composer.ComposerActivity";
    /**
     * Lets onActivityResult pick out its own result from all the results the lifecycle listener
     * receives.
     */
    private static final int TWITTER_REQUEST_CODE = 45322;

    /**
     * Holds the native handle of the one pending request. set fails while the slot is occupied,
     * and swap empties it.
     */
    private NativeHandle m_handle = new NativeHandle();
    /**
     * Remembers whether the pending request shared the image, so that onActivityResult knows to
     * revoke the grant and delete the file.
     */
    private boolean m_imageIncluded = false;
    /**
     * FileProvider authority, taken from the package name. It stays null when the constructor ran
     * without an activity.
     */
    private String m_provider_authority = null;

    public Twitter()
    {
        Activity activity = ApplicationContext.getMainActivityInstance();
        if (activity != null)
        {
            // Revoking here clears any read grant still on the shared image URI before a new
            // request can be made.
            m_provider_authority = activity.getPackageName();
            Uri uri = getSharedImageUri();
            activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    private String getSharedImagePath()
    {
        // doTweet shares whatever file lies at this fixed path. No method in this class writes it,
        // and onActivityResult deletes it after an image share.
        return Information.getApplicationFileSharePath() + File.separator + "tweetImage.png";
    }

    private Uri getSharedImageUri()
    {
        // Returns null when there is no main activity.
        Uri uri = null;
        Activity activity = ApplicationContext.getMainActivityInstance();

        if (activity != null)
        {
            File imageFile = new File(getSharedImagePath());
            uri = FileProvider.getUriForFile(activity, m_provider_authority, imageFile);
        }

        return uri;
    }

    public boolean canTweet()
    {
        boolean canTweet = false;
        Activity activity = ApplicationContext.getMainActivityInstance();

        if (activity != null)
        {
            PackageManager pm = activity.getPackageManager();
            try
            {
                // Throws NameNotFoundException when the package is not installed, which leaves
                // canTweet false. A null activity also yields false.
                pm.getPackageInfo(TWITTER_PACKAGE_NAME, PackageManager.GET_META_DATA);
                canTweet = true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }

        return canTweet;
    }

    private void doTweet(final String message, final String url, final boolean includeImage, long handle)
    {
        // If set fails, a request is already pending and this one is refused. Every exit path
        // below answers and clears m_handle through swap().
        if (!m_handle.set(handle))
        {
            nativeTwitterCallback(TwitterResponse.createPlatformError(1, "Request In Flight"), handle);
            return;
        }

        // Unlike the in-flight case, this answers with the handle taken back out of m_handle, so
        // the slot is free for the next call.
        if (!canTweet())
        {
            nativeTwitterCallback(TwitterResponse.createPlatformError(0, "Twitter App not found"), m_handle.swap().get());
            return;
        }

        // Stored before launch because onActivityResult runs later and has no access to the
        // includeImage parameter.
        m_imageIncluded = includeImage;
        final Activity activity = ApplicationContext.getMainActivityInstance();

        if (activity != null)
        {
            // Registering before launch lets the lifecycle provider pass the composer's result to
            // onActivityResult, which removes the listener again.
            ApplicationContext.getLifecycleProvider().addLifecycleListener(this);
            ApplicationContext.runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.setClassName(TWITTER_PACKAGE_NAME, TWITTER_CLASS_NAME);

                        // The text is the message first, followed by a space, followed by the url.
                        String fullMsg = "";

                        if (message != null)
                            fullMsg = message;

                        // Examples: message "Hi" with url "x.io" gives "Hi x.io". A null message
                        // with that url gives "x.io" with no space. A null or empty url leaves the
                        // message alone. Both null give an empty string.
                        if (url != null && !url.isEmpty())
                        {
                            if (message != null)
                                fullMsg += " ";

                            fullMsg += url;
                        }

                        shareIntent.putExtra(Intent.EXTRA_TEXT, fullMsg);
                        if (includeImage)
                        {
                            Uri uri = getSharedImageUri();
                            // The read grant goes to the package by name and also through the
                            // intent flag, so the composer can open the content URI.
                            activity.grantUriPermission(TWITTER_PACKAGE_NAME, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        activity.startActivityForResult(shareIntent, TWITTER_REQUEST_CODE);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // Reached when the package exists but the composer activity cannot be
                        // launched. No result will come, so the listener and the grant end here.
                        ApplicationContext.getLifecycleProvider().removeLifecycleListener(Twitter.this);
                        if (includeImage)
                            activity.revokeUriPermission(getSharedImageUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        nativeTwitterCallback(TwitterResponse.createPlatformError(0, "Twitter App not found"), m_handle.swap().get());
                    }
                }
            });
        }
        else
        {
            // Without an activity nothing is launched, so the pending slot is released at once
            // with code 3.
            nativeTwitterCallback(TwitterResponse.createPlatformError(3, "Twitter Share Intent failed"), m_handle.swap().get());
        }
    }

    public void tweet(final String message, long handle)
    {
        doTweet(message, null, false, handle);
    }

    public void tweet(final String message, final String url, final boolean containsImage, long handle)
    {
        doTweet(message, url, containsImage, handle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes are ignored and leave the listener and the pending
        // handle in place.
        if (requestCode == TWITTER_REQUEST_CODE)
        {
            ApplicationContext.getLifecycleProvider().removeLifecycleListener(this);
            // When an activity exists, the grant is revoked and the image deleted before the
            // callback, whatever the result code.
            if (m_imageIncluded)
            {
                Activity activity = ApplicationContext.getMainActivityInstance();
                if (activity != null)
                {
                    Uri uri = getSharedImageUri();
                    activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    File image = new File(getSharedImagePath());
                    if (image.exists())
                        image.delete();
                }
            }

            // Any code other than RESULT_OK, including RESULT_CANCELED when the user backs out, is
            // reported as error 3 with the code in the message.
            switch (resultCode)
            {
                case Activity.RESULT_OK: // Message was successfully tweeted
                    nativeTwitterCallback(null, m_handle.swap().get());
                    break;

                default: // Cancelled or failed
                    nativeTwitterCallback(TwitterResponse.createPlatformError(3, "Twitter Share Intent returned with resultCode: " + resultCode), m_handle.swap().get());
                    break;
            }
        }
    }

    /**
     * Receives null on success or a PlatformError, together with the handle of the request it
     * answers.
     */
    public static native void nativeTwitterCallback(PlatformError error, long handle);
}
