/*
 * Saves the signed-in User as JSON in the private file account.data with Jackson and reads it
 * back. A write goes to a temp file in the same directory, which is then renamed onto the target.
 * Every failure is logged and becomes a false or null result instead of an exception.
 */
package com.dordarix.app;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dordarix.app.model.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VivLocal
{
	private static final String FILE_ACCOUNT = "account.data";
	private static final String TAG = "VivLocal";

	private Context context;

	public VivLocal(Context context)
	{
		this.context = context;
	}

	private File getAccountFile()
	{
		return context.getFileStreamPath(FILE_ACCOUNT);
	}

	public void persistUser(User user)
	{
		persist(getAccountFile(), user);
	}

	public User loadUser()
	{
		return load(getAccountFile(), User.class);
	}

	public void clearUser()
	{
		File file = getAccountFile();
		file.delete();
	}

	private boolean persist(File file, Object object)
	{
		ObjectMapper mapper = new ObjectMapper();

		try
		{
			// The temp file is created beside the target, so a failed write leaves the previous
			// account file untouched.
			File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
			mapper.writeValue(tmp, object);
			tmp.renameTo(file);
			return true;
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, "failed to persist object: " + e);
		}
		catch (JsonGenerationException e)
		{
			Log.e(TAG, "failed to persist object: " + e);
		}
		catch (JsonMappingException e)
		{
			Log.e(TAG, "failed to persist object: " + e);
		}
		catch (IOException e)
		{
			Log.e(TAG, "failed to persist object: " + e);
		}

		return false;
	}

	private <T> T load(File file, Class<T> valueType)
	{
		ObjectMapper mapper = new ObjectMapper();
		// Ignoring unknown properties lets a file that has fields User lacks still load.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		try
		{
			return mapper.readValue(file, valueType);
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, "failed to load object: " + e);
		}
		catch (JsonParseException e)
		{
			Log.e(TAG, "failed to load object: " + e);
		}
		catch (JsonMappingException e)
		{
			Log.e(TAG, "failed to load object: " + e);
		}
		catch (IOException e)
		{
			Log.e(TAG, "failed to load object: " + e);
		}

		// Reached for a missing file as well as a malformed one, so callers cannot tell the two
		// apart.
		return null;
	}
}
