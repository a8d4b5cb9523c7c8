/*
 * Attribute scope under the "_rsb" prefix that computes request values when they are read: the
 * authenticated user name, the current script path, and the template cache file and key. Only the
 * two cache values can be set, and any other name throws an SqlException. derive builds a new
 * scope sharing the context and anonymous user name with the given namespace.
 */
package SyriVex;

import java.util.Vector;

class RsbAttributes extends BaseAttributeScope
{
   public static final String PREFIX = "_rsb";
   /**
    * anonymousUser is returned for authuser when there is no current user or the user's name is
    * null or empty.
    */
   public String namespace = "*"; private ConfigModel context = null; public String anonymousUser = "";
   
   public RsbAttributes(ConfigModel context)
   {
      this.context = context;
      scope = PREFIX;
   }
   
   @Override
   public AttributeScope derive(String namespace_, boolean forWrite)
   {
      RsbAttributes rattrs = new RsbAttributes(context);
      rattrs.namespace = namespace_;
      rattrs.anonymousUser = anonymousUser;
      return rattrs;
   }   
   
   @Override
   public String getAttribute(String name, boolean end)
            throws SqlException
   {
      String value = null;
        
      if (name.equalsIgnoreCase("authuser"))
      {
         User user = AuthContext.getCurrentUser();
         if (user != null)
         {
            value = user.getName();
            if (value == null || value.length() <= 0) {value = anonymousUser;}
         }
         else 
            value = anonymousUser;
      }
      else if (name.equalsIgnoreCase("script"))
      {
         // The top of the request's script stack is taken as the current script.
         ScriptNode node = (ScriptNode)context.request.scriptStack.peek();
         if (node instanceof InlineScript)
            value = node.getPath();
         else 
         {
            value = PlatformUtil.normalizeSeparators(PlatformUtil.getFullPath(node.getPath()));
            // go ahead and tildize it, if it's not anonymous
            User user = AuthContext.getCurrentUser();
            if (user != null)
            {
               String startPath = PlatformUtil.normalizeSeparators(context.request.rootPath);
               // Only a path strictly longer than the root gets the prefix replaced; root "/web/"
               // and path "/web/app/x.rsb" give "~/app/x.rsb".
               if (value.startsWith(startPath) && startPath.length() < value.length())
                  value = "~/" + value.substring(startPath.length());
            }
         }
      }
      else if (name.equalsIgnoreCase("templateCacheFile"))
      {
         // Both template values are null unless the engine is a TemplateEngine, and unknown names
         // also yield null.
         if (context.engine instanceof TemplateEngine)
            value = ((TemplateEngine)context.engine).getCache().getFile();
      }
      else if (name.equalsIgnoreCase("templateCacheKey"))
      {
         if (context.engine instanceof TemplateEngine)
            value = ((TemplateEngine)context.engine).getCache().getKey();
      }
          
      return value;
   }   
   
   @Override
   public void setAttribute(String key, String value)
            throws SqlException
   {
      if (key.equalsIgnoreCase("templateCacheFile"))
      {
         if (context.engine instanceof TemplateEngine)
         {
            TemplateCache cache = ((TemplateEngine)context.engine).getCache();
            // The literal text "NULL" clears the cache value; with any other engine type, the set
            // does nothing.
            if (value.equals("NULL"))
               cache.setFile(null);
            else
               cache.setFile(value);
         }
      }
      else if (key.equalsIgnoreCase("templateCacheKey"))
      {
         if (context.engine instanceof TemplateEngine)
         {
            TemplateCache cache = ((TemplateEngine)context.engine).getCache();
            if (value.equals("NULL"))
               cache.setKey(null);
            else
               cache.setKey(value);
         }
      }
      else
         throw new SqlException("rsb", "The attribute " + key + " cannot be set.");
   }
   
   @Override
   public Vector getAttributeNames(String description, boolean d)
   {
      Vector names = new Vector();
      String[] attributeNames = new String[] { "script", "templateCacheFile", "templateCacheKey" };
      for (int i = 0; i < attributeNames.length; i++) names.add(attributeNames[i]);
      return names;
   }
   
}
