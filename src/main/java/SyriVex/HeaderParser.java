package SyriVex;

import java.util.Vector;

/**
 * Splits a list of name=value fields, such as a digest challenge. A quoted value may hold the
 * separator, and a backslash in it takes the next character as it is.
 */
class HeaderParser
{
	/**
	 * Returns the fields in order, each a String[] of the name and the unquoted value.
	 */
	public static Vector parse( String text, char separator )
	{
		Vector fields = new Vector();
		int i = 0;
		while ( i < text.length() )
		{
			int eq = i;
			// The name ends at '=' or at the separator, so a field without '=' gets an empty
			// value.
			while ( eq < text.length() && text.charAt( eq ) != '=' && text.charAt( eq ) != separator )
			{
				eq++;
			}
			String name = text.substring( i, eq ).trim();
			StringBuilder value = new StringBuilder();
			i = eq;
			if ( i < text.length() && text.charAt( i ) == '=' )
			{
				i++;
				while ( i < text.length() && text.charAt( i ) == ' ' )
				{
					i++;
				}
				if ( i < text.length() && text.charAt( i ) == '"' )
				{
					// Inside quotes the separator is plain text; a backslash takes the next
					// character as it is, unless the backslash is the last character.
					for ( i++; i < text.length() && text.charAt( i ) != '"'; i++ )
					{
						if ( text.charAt( i ) == '\\' && i + 1 < text.length() )
						{
							i++;
						}
						value.append( text.charAt( i ) );
					}
					// Steps past the closing quote, or past the end when the quote is never
					// closed.
					i++;
				}
				// Text after the closing quote, up to the separator, is added to the value, e.g.
				// a="x"y gives xy.
				while ( i < text.length() && text.charAt( i ) != separator )
				{
					value.append( text.charAt( i++ ) );
				}
			}
			// Steps over the separator.
			i++;
			// Empty names, as from ",," or a trailing separator, are dropped.
			if ( name.length() > 0 )
			{
				fields.add( new String[] { name, value.toString().trim() } );
			}
		}
		return fields;
	}

	/**
	 * The value of the first field with that name (any case), or "" when there is none.
	 */
	public static String getParam( Vector fields, String name )
	{
		for ( int i = 0; i < fields.size(); i++ )
		{
			String[] field = (String[]) fields.get( i );
			if ( field[0].equalsIgnoreCase( name ) )
			{
				return field[1];
			}
		}
		return "";
	}
}
