/*
 * Stand-in part of the device: a Robolectric shadow of ContentResolver that sends the plain query
 * form on as the Bundle form, as the platform's ContentResolver does. Robolectric hands the plain
 * form straight to the provider, which a DocumentsProvider (ExternalStorageProvider) refuses.
 */
package com.android.externalstorage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class DocumentsResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
