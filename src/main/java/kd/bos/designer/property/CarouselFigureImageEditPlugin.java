/*
 * Edits the ordered list of carousel images for a designer property and hands it back to the form
 * that opened it. afterCreateNewData loads the incoming "value" items into entry rows, putting the
 * domain context URL in front of each image path. Clicking the image cell opens a modal picture
 * selector, and closedCallBack writes its result into the grid's focused row. The OK button checks
 * every row before returnData sends the rows back. getImageItems strips the same URL prefix, so
 * paths leave in the relative form they arrived in, and it serializes the rows through the nested
 * CarouseJsonSerializer wrapper.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.CarouselFigureImageItem;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;

public class CarouselFigureImageEditPlugin extends AbstractFormPlugin {


    private static final String BTN_ADD = "btnadd";
    private static final String BTN_DEL = "btndel";
    private static final String BTN_OK = "btnok";
    private static final String VALUE = "value";

    private static final String NAME = "name";

    private static final String IMAGE_KEY = "image";
    /**
     * Upper bound on rows, enforced only for the "newentry" operation in beforeDoOperation.
     */
    private static final int limit = 10;
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Key of the entry grid holding one row per image, used by every model and grid lookup in this
     * class.
     */
    String entryKey = "EntryEntity";

    @Override
    public void initialize() {
        this.addClickListeners(new String[]{BTN_ADD, BTN_DEL, BTN_OK, IMAGE_KEY});
        this.addItemClickListeners(new String[]{"advcontoolbarap",});
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        // Anything other than a List in the "value" parameter, including a missing one, is treated
        // as no images, so the form opens empty. Each item is read through its "Url" and "Name"
        // keys.
        List<Map<String, Object>> items = (List) (value instanceof List ? value : new ArrayList<>());
        if (!items.isEmpty()) {
            IDataModel model = this.getModel();
            // All rows are created in one batch before any is filled, so rowIndexs[i] is the row
            // for the i-th item.
            int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
            int i = 0;
            String rootUrl = UrlService.getDomainContextUrl();
            for (Map<String, Object> item : items) {
                String url = (String) item.get("Url");
                if (StringUtils.isNotBlank(url)) {
                    // Stored as a full URL: for root R and Url "/a.png" the cell holds "R/a.png".
                    // A blank Url leaves the image cell unset, but the name is still written.
                    model.setValue(IMAGE_KEY, rootUrl + url, rowIndexs[i]);
                }
                model.setValue(NAME, item.get("Name"), rowIndexs[i]);
                i++;
            }
        }
        this.getPageCache().put(VALUE, SerializationUtils.toJsonString(items));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            String key = ((FormOperate) args.getSource()).getOperateKey();
            switch (key) {
                case "newentry":
                    int rowCount = this.getView().getModel().getEntryEntity(entryKey).getRowCount();
                    // The count is taken before the row is added, so with 10 rows the eleventh is
                    // cancelled and this operation never takes the grid past ten.
                    if (rowCount >= limit) {
                        this.getView().showErrorNotification(ResManager.loadKDString("图片默认上限为10张。", "CarouselFigureImageEditPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
                        args.setCancel(true);
                    }
                    break;
                default:
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        // The key is lower-cased so that it matches the lower-case constants whatever case the
        // control key has.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case IMAGE_KEY:
                this.showImageSelector(evt);
                break;
            case BTN_OK:
                // While any row lacks an image, nothing is returned and the form stays open.
                if (checkImage()) {
                    this.returnData();
                }
                break;
            default:
                break;
        }
    }

    private void showImageSelector(EventObject evt) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_pictureselector");
        // The action id "selectImage" routes the selector's result to the matching branch in
        // closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "selectImage"));
        this.getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryKey);
        Object imageKey = this.getModel().getValue(IMAGE_KEY, rowIndex);
        // Clearing the image on the current row also clears that row's name.
        if (IMAGE_KEY.equals(key) && StringUtils.isBlank(imageKey)) {
            this.getModel().setValue(NAME, "", rowIndex);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A selector closed without a result leaves the row unchanged.
        if (evt.getReturnData() == null) {
            return;
        }
        String actionId = evt.getActionId();
        if ("selectImage".equalsIgnoreCase(actionId)) {
            Map<String, Object> imgData = (Map<String, Object>) evt.getReturnData();
            AbstractGrid grid = (AbstractGrid) this.getView().getControl(entryKey);
            int rowKey = grid.getEntryState().getFocusRow();
            String rootUrl = UrlService.getDomainContextUrl();
            // A blank selected value clears the image rather than storing the bare root URL.
            if (StringUtils.isBlank(imgData.get(VALUE))) {
                this.getModel().setValue(IMAGE_KEY, "", rowKey);
            } else {
                this.getModel().setValue(IMAGE_KEY, rootUrl + imgData.get(VALUE), rowKey);
            }
            String imgName = (String) imgData.get(NAME);
            this.getModel().setValue(NAME, imgName);

        }

    }

    private void returnData() {
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));

        Object items = getImageItems();
        para.put("value", items);
        // An empty list is sent with the alias " " added; a non-empty list is sent with no alias.
        if (!(items instanceof List) || ((List) items).isEmpty()) {
            para.put("alias", " ");
        }
        this.getView().returnDataToParent(para);
        this.getView().close();
    }


    /**
     * 校验添加时表格中的信息是否错误或者为空
     */
    private boolean checkImage() {
        boolean valid = true;
        IDataModel model = this.getModel();
        int rowCount = model.getEntryEntity(entryKey).getRowCount();
        if (rowCount > 0) {
            StringBuilder sb = new StringBuilder();
            // Rows are numbered from 1 in the message. If rows 0 and 2 lack images, the text lists
            // "1、3". A grid with no rows counts as valid.
            int index = 1;
            for (int i = 0; i < rowCount; i++) {
                Object imageKey = model.getValue(IMAGE_KEY, i);

                if (ObjectUtils.isEmpty(imageKey)) {
                    if (sb.length() == 0) {
                        sb.append(index);
                    } else {
                        sb.append("、").append(index);
                    }
                    valid = false;
                }
                index++;
            }
            if (!valid) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行图片为空，请选择图片。", "CarouselFigureImageEditPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]), sb.toString()));
            }
        }

        return valid;
    }

    private Object getImageItems() {
        List<CarouselFigureImageItem> items = new ArrayList<>();
        IDataModel model = this.getModel();
        int rowCount = model.getEntryEntity(entryKey).getRowCount();
        if (rowCount > 0) {
            String rootUrl = UrlService.getDomainContextUrl();
            for (int i = 0; i < rowCount; i++) {
                Object imageKey = model.getValue(IMAGE_KEY, i);
                Object name = model.getValue(NAME, i);
                // Rows with neither image nor name are dropped. A row with only a name is kept.
                if (ObjectUtils.isEmpty(imageKey) && ObjectUtils.isEmpty(name)) {
                    continue;
                }
                if (StringUtils.isNotBlank(imageKey)) {
                    // Reverses the prefix added on load, so "R/a.png" becomes "/a.png".
                    imageKey = StringUtils.substringAfter(imageKey.toString(), rootUrl);
                }

                items.add(new CarouselFigureImageItem((String) name, (String) imageKey));
            }
        }

        CarouseJsonSerializer CarouseJson = new CarouseJsonSerializer();
        CarouseJson.setItems(items);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(CarouseJsonSerializer.class));
        // The binder is given the wrapper's entity type so that its annotated items collection can
        // be serialized.
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));


        Map<String, Object> map = serializer.serializeToMap(CarouseJson, null);
        // The serialized "Items" entry is returned when present; otherwise the plain item objects
        // are returned.
        return map.containsKey("Items") ? map.get("Items") : items;
    }

    /**
     * Wrapper that gives the image list a collection property DcJsonSerializer can describe. The
     * annotation declares CarouselFigureImageItem as the element type.
     */
    public static class CarouseJsonSerializer {

        private List<CarouselFigureImageItem> items = new ArrayList<>();

        @CollectionPropertyAttribute(collectionItemPropertyType = CarouselFigureImageItem.class)
        public List<CarouselFigureImageItem> getItems() {
            return items;
        }

        public void setItems(List<CarouselFigureImageItem> items) {
            this.items = items;
        }
    }

}
