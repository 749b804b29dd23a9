package net;

public class UriParts
{
	public final String scheme;
	public final String userInfo;
	public final String host;
	public final Integer port;
	public final String path;

	UriParts(String scheme, String userInfo, String host, String port, String path)
	{
		this.scheme = scheme;

		if (userInfo != null)
		{
			// Empty user info and path are stored as null, so toString leaves them out.
			if (userInfo.length() == 0) userInfo = null;
		}
		this.userInfo = userInfo;

		this.host = host;

		// A null or empty port becomes null; non-numeric text throws NumberFormatException.
		if (port != null && port.length() != 0)
		{
			this.port = Integer.parseInt(port);
		}
		else
		{
			this.port = null;
		}


		if(path != null)
		{
			if (path.length() == 0)
			{
				path = null;
			}
		}
		this.path = path;
	}

	@Override
	public String toString()
	{
		return scheme + "://" + (userInfo == null ? "" : userInfo + "@") + host + (port == null ? "" : ":" + port) + (path == null ? "" : path);
	}

}
