// Stand-in for the platform's parameters of a mobile list picker: the list show parameter and the display settings.
package kd.bos.parameter;

import kd.bos.list.ListShowParameter;

public class MobileListParam {
    private ListShowParameter listShowParameter;
    private String primaryField;
    private String secondField;
    private String iconField;
    private boolean showModal;
    private boolean showSearch;
    private int pageRow;
    private boolean showFrequent;

    public ListShowParameter getListShowParameter() { return listShowParameter; }
    public void setListShowParameter(ListShowParameter listShowParameter) { this.listShowParameter = listShowParameter; }
    public String getPrimaryField() { return primaryField; }
    public void setPrimaryField(String primaryField) { this.primaryField = primaryField; }
    public String getSecondField() { return secondField; }
    public void setSecondField(String secondField) { this.secondField = secondField; }
    public String getIconField() { return iconField; }
    public void setIconField(String iconField) { this.iconField = iconField; }
    public boolean isShowModal() { return showModal; }
    public void setShowModal(boolean showModal) { this.showModal = showModal; }
    public boolean isShowSearch() { return showSearch; }
    public void setShowSearch(boolean showSearch) { this.showSearch = showSearch; }
    public int getPageRow() { return pageRow; }
    public void setPageRow(int pageRow) { this.pageRow = pageRow; }
    public boolean isShowFrequent() { return showFrequent; }
    public void setShowFrequent(boolean showFrequent) { this.showFrequent = showFrequent; }
}
