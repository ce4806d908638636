/*
 * Mutable holder grouping an area name with a section and its id.
 */
package zed.toneroom.data;

public class Data {
	public String area;
	
	public String section;
	public String sectionId;
}
