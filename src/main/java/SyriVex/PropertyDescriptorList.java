package SyriVex;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The driver's connection-property catalogue: 15-string records of
 * display name, description, type, allowed values, default, category, required, "", "false",
 * marker, name, order, category order, condition, name.
 */
class PropertyDescriptorList {
  private static final int STRIDE = 15;
  private final String[] records;

  PropertyDescriptorList(String[] records) {
    this.records = records;
  }

  /**
   * Describes every property for DriverManager, with the value given in {@code values} when set.
   */
  DriverPropertyInfo[] getPropertyInfo(Map<String, String> values) {
    List<DriverPropertyInfo> list = new ArrayList<DriverPropertyInfo>();
    // Stops at the last complete record; a trailing partial record is ignored.
    for (int i = 0; i + STRIDE <= records.length; i += STRIDE) {
      String name = records[i + 10];
      String value = values.get(name);
      // Field 10 is the name. Field 4, the default, is used when values holds nothing for it.
      DriverPropertyInfo info = new DriverPropertyInfo(name, value != null ? value : records[i + 4]);
      info.description = records[i + 1];
      info.required = "true".equalsIgnoreCase(records[i + 6]);
      if (records[i + 3].length() > 0) {
        // Allowed values are comma-separated. An empty field leaves choices null.
        info.choices = records[i + 3].split(",");
      }
      list.add(info);
    }
    return list.toArray(new DriverPropertyInfo[0]);
  }
}
