/*
 * Holds one shared link's fields as plain get/set pairs with no checks; callers fill it and read
 * it back.
 */
package SyriVex;

/**
 * One shared link as the API reports it.
 */
public class SharedLinkInfo {
	/**
	 * Text fields start as empty strings, so a getter returns "" rather than null until set; a
	 * setter stores any value, null included.
	 */
	private String url = "";
	private String name = "";
	private String id = "";
	private String path = "";
	private String expires = "";
	/**
	 * Both codes start at 0, so an unset link reads as a public file.
	 */
	private int linkType;
	private int visibility;
	private boolean canRevoke;

	public String getUrl() { return url; }
	public void setUrl(String value) { url = value; }
	public String getName() { return name; }
	public void setName(String value) { name = value; }
	public String getId() { return id; }
	public void setId(String value) { id = value; }
	public String getPath() { return path; }
	public void setPath(String value) { path = value; }
	public String getExpires() { return expires; }
	public void setExpires(String value) { expires = value; }
	/** 0 file, 1 folder. */
	public int getLinkType() { return linkType; }
	public void setLinkType(int value) { linkType = value; }
	/** 0 public, 1 team only, 2 password, 3 team and password, 4 other. */
	public int getVisibility() { return visibility; }
	public void setVisibility(int value) { visibility = value; }
	public boolean isCanRevoke() { return canRevoke; }
	public void setCanRevoke(boolean value) { canRevoke = value; }
}
