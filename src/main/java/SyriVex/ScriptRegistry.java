/*
 * Holds embedded script text per connector and hands out lookup objects over it. A static table
 * maps an upper-cased connector name to an inner table of upper-cased script file names and their
 * XML text. The static initializer fills that table once, with entries for one connector.
 * forConnector and getDefault create instances, and each points its scripts field at the shared
 * inner table for the requested connector. getScript, hasScript and getScriptNames then read that
 * table with case-insensitive names.
 */
package SyriVex;

import java.util.Enumeration;
import java.util.Hashtable;

public class ScriptRegistry
{
  /**
   * Outer key is the upper-cased connector name and inner key is the upper-cased script file name.
   * The static block below adds only one connector, so every other name misses.
   */
  private static Hashtable<String, Hashtable<String, String>> connectorScripts = new Hashtable();
  /**
   * Starts as a new empty table, so an instance for an unknown connector answers every lookup with
   * null or an empty name list. forConnector replaces it with the shared inner table, and nothing
   * in this class modifies that table after the static block.
   */
  private Hashtable<String, String> scripts = new Hashtable();
  
  // Embedded table (.RSD) and procedure (.RSB) scripts, keyed by upper-case file name
  static
  {
    // The outer table keeps a reference to h, so entries added to h after the put on the next line
    // are still visible through connectorScripts.
    Hashtable h = new Hashtable();
    
    // Upper-cased here with the same call forConnector uses, so the stored key and the lookup key
    // are built the same way.
    connectorScripts.put("Autify".toUpperCase(), h);
    
    // Each .RSD table script declares columns in rsb:info. An input is a filter-only parameter, an
    // attr is a returned column, and internalname gives the source field. other:paths lists
    // request path templates, whose placeholders such as {projectId} match the filterable inputs.
    // The GET block sets operationName to Select and hands control to
    // genericv3adoProviderOperationCaller.
    h.put("SCENARIOS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"Scenarios\" description=\"Returns information about test scenarios.\" other:supportsPagination=\"true\" other:paths=\"projects/{projectId}/scenarios,projects/{projectId}/scenarios/{id}\">         <!-- Column definitions -->         <input  name=\"ProjectId\"             xs:type=\"int\"        other:internalname=\"projectId\"   other:filterable=\"true\"   other:supportedoperators=\"=\" />         <attr   name=\"Id\"        key=\"true\"   xs:type=\"int\"        other:internalname=\"id\"          other:filterable=\"true\"   other:supportedoperators=\"=\" />         <attr   name=\"Name\"                  xs:type=\"string\"     other:internalname=\"name\"                                                              />         <attr   name=\"ProjectURL\"            xs:type=\"string\"     other:internalname=\"project_url\"                                                       />         <attr   name=\"CreatedAt\"             xs:type=\"datetime\"   other:internalname=\"created_at\"                                                        />         <attr   name=\"UpdatedAt\"             xs:type=\"datetime\"   other:internalname=\"updated_at\"                                                        />     </rsb:info>     <!-- Operation definitions -->     <rsb:script method=\"GET\">         <rsb:set attr=\"operationName\" value=\"Select\" />         <rsb:push op=\"genericv3adoProviderOperationCaller\" />     </rsb:script> </rsb:script>");
    // Has no GET method block, so operationName is set to testconnection for any request against
    // this table.
    h.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\" other:paths=\"projects/{projectId}/results\">     </rsb:info>     <rsb:set attr=\"operationName\" value=\"testconnection\" />     <rsb:push op=\"genericv3adoProviderOperationCaller\" /> </rsb:script>");
    // The input named "*" accepts arbitrary parameters alongside the required Table input.
    h.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"Sys_Data\" description=\"\">         <input  name=\"*\"       desc=\"Input varies depending on the table.\"                     />         <input  name=\"Table\"   desc=\"The name of the table.\"                 required=\"true\"   />     </rsb:info>     <rsb:push op=\"genericv3adoProviderOperationCaller\" /> </rsb:script>");
    // Delegates to coreListIndexes instead of the generic operation caller. Its only input is
    // TableName.
    h.put("SYS_INDEXES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\">    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />    <attr name=\"CatalogName\"                  desc=\"The name of the catalog.\" />    <attr name=\"SchemaName\"                   desc=\"The name of the schema.\" />    <attr name=\"TableName\"                    desc=\"The name of the table.\" />    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />    <attr name=\"Type\"                         desc=\"The type of the column.\" />    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />        <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />  </rsb:info>  <rsb:push op=\"coreListIndexes\" /></rsb:script>");
    // The xpath reaches two levels down, so each row is a test case result nested in a capability
    // result. The single path needs both ProjectId and TestId, and the script declares no
    // pagination support.
    h.put("TESTCASERESULTS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"TestCaseResults\" description=\"Returns information about test case results.\" other:paths=\"projects/{projectId}/results/{testId}\">         <!-- Column definitions -->         <input  name=\"ProjectId\"                xs:type=\"int\"        other:internalname=\"projectId\"       other:filterable=\"true\"   other:supportedoperators=\"=\" />         <input  name=\"TestId\"                   xs:type=\"int\"        other:internalname=\"testId\"          other:filterable=\"true\"   other:supportedoperators=\"=\" />         <attr   name=\"TestCaseId\" key=\"true\"    xs:type=\"int\"        other:internalname=\"id\"       />         <attr   name=\"TestCase\"                 xs:type=\"int\"        other:internalname=\"test_case_id\"       />         <attr   name=\"ProjectURL\"               xs:type=\"string\"     other:internalname=\"project_url\"       />         <attr   name=\"Status\"                   xs:type=\"string\"     other:internalname=\"status\"       />         <attr   name=\"CreatedAt\"                xs:type=\"datetime\"   other:internalname=\"created_at\"   />         <attr   name=\"UpdatedAt\"                xs:type=\"datetime\"   other:internalname=\"updated_at\"   />         <attr   name=\"StartedAt\"                xs:type=\"datetime\"   other:internalname=\"started_at\"   />         <attr   name=\"Duration\"                 xs:type=\"int\"        other:internalname=\"duration\"     />         <attr   name=\"FinishedAt\"               xs:type=\"datetime\"   other:internalname=\"finished_at\"     />     </rsb:info>     <rsb:set attr=\"xpath\" value=\"/json/test_plan_capability_results/test_case_results/\" />     <!-- Operation definitions -->     <rsb:script method=\"GET\">         <rsb:set attr=\"operationName\" value=\"Select\" />         <rsb:push op=\"genericv3adoProviderOperationCaller\" />     </rsb:script> </rsb:script>");
    // Dotted internal names such as capability.os read fields of a nested capability object within
    // each row selected by the xpath.
    h.put("TESTPLANCAPABILITYRESULTS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"TestPlanCapabilityResults\" description=\"Returns information about testing environment.\" other:paths=\"projects/{projectId}/results/{testId}\">         <!-- Column definitions -->         <input  name=\"ProjectId\"                         xs:type=\"int\"        other:internalname=\"projectId\"   other:filterable=\"true\"   other:supportedoperators=\"=\" />         <input  name=\"TestId\"                            xs:type=\"int\"        other:internalname=\"testId\"          other:filterable=\"true\"   other:supportedoperators=\"=\"  />         <attr   name=\"Id\"                 key=\"true\"     xs:type=\"int\"        other:internalname=\"id\"            />         <attr   name=\"CapabilityId\"                      xs:type=\"int\"        other:internalname=\"capability.id\"   />         <attr   name=\"CapabilityBrowser\"                 xs:type=\"string\"     other:internalname=\"capability.browser\"       />         <attr   name=\"CapabilityBrowserVersion\"          xs:type=\"string\"     other:internalname=\"capability.browser_version\"       />         <attr   name=\"CapabilityCreatedAt\"               xs:type=\"datetime\"   other:internalname=\"capability.created_at\"   />         <attr   name=\"CapabilityUpdatedAt\"               xs:type=\"datetime\"   other:internalname=\"capability.updated_at\"     />         <attr   name=\"CapabilityDevice\"                  xs:type=\"string\"     other:internalname=\"capability.device\"   />         <attr   name=\"CapabilityOs\"                      xs:type=\"string\"     other:internalname=\"capability.os\"     />         <attr   name=\"CapabilityOsVersion\"               xs:type=\"string\"     other:internalname=\"capability.os_version\"     />     </rsb:info>     <rsb:set attr=\"xpath\" value=\"/json/test_plan_capability_results/\" />     <!-- Operation definitions -->     <rsb:script method=\"GET\">         <rsb:set attr=\"operationName\" value=\"Select\" />         <rsb:push op=\"genericv3adoProviderOperationCaller\" />     </rsb:script> </rsb:script>");
    // Two path templates are listed: one for the whole result list of a project and one for a
    // single result by id.
    h.put("TESTPLANRESULTS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"TestPlanResults\" description=\"Returns information about test plan results.\" other:supportsPagination=\"true\" other:paths=\"projects/{projectId}/results,projects/{projectId}/results/{id}\">         <!-- Column definitions -->         <input  name=\"ProjectId\"               xs:type=\"int\"        other:internalname=\"projectId\"   other:filterable=\"true\"   other:supportedoperators=\"=\"     />         <attr   name=\"Id\"        key=\"true\"    xs:type=\"int\"        other:internalname=\"id\"          other:filterable=\"true\"   other:supportedoperators=\"=\"     />         <attr   name=\"Status\"                  xs:type=\"string\"     other:internalname=\"status\"                                                                />         <attr   name=\"CreatedAt\"               xs:type=\"datetime\"   other:internalname=\"created_at\"                                                            />         <attr   name=\"UpdatedAt\"               xs:type=\"datetime\"   other:internalname=\"updated_at\"                                                            />         <attr   name=\"StartedAt\"               xs:type=\"datetime\"   other:internalname=\"started_at\"                                                            />         <attr   name=\"Duration\"                xs:type=\"int\"        other:internalname=\"duration\"                                                              />         <attr   name=\"FinishedAt\"              xs:type=\"datetime\"   other:internalname=\"finished_at\"                                                           />     </rsb:info>     <!-- Operation definitions -->     <rsb:script method=\"GET\">         <rsb:set attr=\"operationName\" value=\"Select\" />         <rsb:push op=\"genericv3adoProviderOperationCaller\" />     </rsb:script> </rsb:script>");
    
    // Procedure (.RSB) script. Unlike the table scripts, it uses rsb:call with an out item and
    // pushes each returned item, so the caller's output becomes the procedure's result rows. It
    // sets the attribute spelled OperationName, while the table scripts set operationName.
    h.put("RUNTESTPLAN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">     <rsb:info title=\"RunTestPlan\" description=\"Run a test plan.\">         <input  name=\"PlanId\"          desc=\"Id of the plan.\"                                        required=\"true\"   />     <output name=\"Success\"            desc=\"Returns True if the run succeeded.\"                                     />     </rsb:info>     <rsb:set attr=\"OperationName\" value=\"RunTestPlan\" />     <rsb:call op=\"genericv3adoProviderOperationCaller\" out=\"out\">         <rsb:push item=\"out\" />     </rsb:call> </rsb:script>");
    
    // The hidden license procedures, this one and SYS_INSTALLTRIALLICENSE, both push
    // coreInstallLicense. They differ only in the inputs they declare.
    h.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>  </rsb:info>  <rsb:push op=\"coreInstallLicense\"/></rsb:script>");
    // CacheType is limited to the listed values. Name narrows the clear to one table or procedure.
    h.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />    <input name=\"Name\" desc=\"The table or procedure name.\"/>  </rsb:info>  <rsb:push op=\"coreClearMetadataCache\"/></rsb:script>");
    h.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>  </rsb:info>  <rsb:push op=\"coreInstallLicense\"/></rsb:script>");
    
    
    // Internal table that declares NextPageToken as an api_call extension column with size 255. It
    // has no operation block.
    h.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />  </rsb:info></rsb:script>");
  }
  
  /**
   * Private, so instances come only from forConnector or getDefault, which set the scripts table.
   */
  private ScriptRegistry() {}
  
  /**
   * Returns the script text for a file name given in any case, or null when the name is null,
   * empty or not present. For example, "scenarios.rsd" becomes "SCENARIOS.RSD", which is found for
   * the default connector.
   */
  public String getScript(String scriptName)
  {
    String result = null;
    // The null and empty check keeps toUpperCase from being called on null and avoids looking up
    // an empty key.
    if ((scriptName != null) && (scriptName.length() > 0))
    {
      // Stored keys include the extension, so "Scenarios" without ".RSD" does not match.
      String key = scriptName.toUpperCase();
      if (scripts.containsKey(key)) {
        result = scripts.get(key);
      }
    }
    return result;
  }
  
  /**
   * True exactly when getScript finds a non-null entry. It has the same case-insensitive handling
   * and gives false for null or empty names.
   */
  public boolean hasScript(String scriptName)
  {
    return getScript(scriptName) != null;
  }
  
  /**
   * Returns the upper-cased stored keys with their extensions, such as "SYS_CONNECT.RSD". The
   * order follows Hashtable enumeration, not the order the entries were added.
   */
  public String[] getScriptNames()
  {
    Enumeration<String> e = scripts.keys();
    // The array is sized from the table's current count and filled from its key enumeration. For
    // the default connector that is 14 names, and for an unknown connector it is an empty array.
    String[] names = new String[scripts.size()];
    int i = 0;
    while (e.hasMoreElements()) {
      names[i++] = e.nextElement();
    }
    return names;
  }
  
  /**
   * Equivalent to forConnector("Autify"), which is the one connector the static block fills.
   */
  public static ScriptRegistry getDefault()
    throws ConnectorException
  {
    return forConnector("Autify");
  }
  
  /**
   * Matching ignores case, because "autify" and "AUTIFY" both become the stored key. A null
   * connectorName throws NullPointerException from toUpperCase. An unknown name yields an instance
   * with an empty table rather than an exception.
   */
  public static ScriptRegistry forConnector(String connectorName)
    throws ConnectorException
  {
    String key = connectorName.toUpperCase();
    ScriptRegistry result = new ScriptRegistry();
    if (connectorScripts.containsKey(key)) {
      // Assigns the shared inner table itself, so every instance for the same connector reads one
      // table.
      result.scripts = connectorScripts.get(key);
    }
    return result;
  }
}
