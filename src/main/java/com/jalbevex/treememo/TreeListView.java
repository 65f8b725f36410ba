/*
 * Shows a tree as an indented, collapsible Android ListView whose rows come from a JSON array of
 * node objects, each carrying item, id, node_id, tree_level, tree_state and an optional child
 * array. A node is listed when its tree_state is "open" and its ancestors' are too, counted
 * depth-first, so the adapter, toggleNode and getItemText all map a row position to a node by the
 * same walk over counters that each search resets first. loadTree replaces the array, stamps
 * levels and states, restores expanded nodes from rootNode and rebuilds the adapter. A click flips
 * a node's [+]/[-] title flag and its children's states. Separately, a quote-based text scanner
 * builds FileUtil.TreeNode trees, a writer turns such trees back into that text, and a masker
 * blanks titles, while an optional slider under the list sets the row text size.
 */
package com.jalbevex.treememo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeListView {


    /**
     * Tree whose expanded flags are kept in step with the [+]/[-] title flags; while it is null,
     * toggleNode leaves titles unchanged and loadTree restores no expanded nodes, so it must be
     * set before loadTree for that.
     */
    public FileUtil.TreeNode rootNode;

    /**
     * The "root" array from the last load; row states are written into its objects in place, and
     * each TreeAdapter keeps the array it was built with.
     */
    private JSONArray rootArray;
    /**
     * Next node_id to stamp; both loaders reset it to 100 before walking.
     */
    private int nextNodeId = 100;
    /**
     * Null unless the constructor got showPanel; every method that uses it checks for null first.
     */
    private FileUtil.AnimatedPopup fontSlider;
    private Activity activity;
    private RelativeLayout container;
    private ListView listView;
    private TreeAdapter adapter;

    /**
     * Set by hideList and cleared by showList; loadTree reads it to show the list again.
     */
    public boolean listHidden;
    public boolean attached;



    /**
     * Text size handed to each new adapter by buildList; the slider updates it so a later reload
     * keeps the chosen size.
     */
    private float fontSize;
    /**
     * Last value the slider sent.
     */
    public int sliderValue;
    /**
     * Row last selected or toggled; detach resets it to 0.
     */
    public int focusPosition;
    /**
     * Called with null after each slider change, once the rows were redrawn.
     */
    public FileUtil.ClickCallback changeCallback;
    /**
     * Called with null after a row click, once toggleNode has run.
     */
    public FileUtil.ClickCallback itemClickCallback;
    /**
     * Read when buildList runs; slot 0 of its args receives the long-pressed row position.
     */
    public FileUtil.ActionHandler longPressHandler;

    /**
     * Places the list from the activity layout at the given Y inside layout; width and height are
     * applied only when both are positive. With showPanel, a slider is built below the list, and
     * each value it sends becomes the row text size.
     */
    public TreeListView(Activity ctx, RelativeLayout layout, int listWidth, int listHeight, float y, boolean showPanel)
    {
        try {
            this.activity = ctx;
            this.container = layout;
            if (this.listView == null) {
                this.listView = ctx.findViewById(R.id.myTableList);
            }

            if (listWidth > 0 && listHeight > 0) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(listWidth, listHeight);
                this.listView.setLayoutParams(params);
            }
            this.listView.setY(y); // 원하는 Y 좌표로 이동
            // addView throws for a view that still has a parent, so removing it first lets this
            // run even when the list already sits in the container.
            this.container.removeView(this.listView);  // 먼저 제거한 뒤 다시 추가
            this.container.addView(this.listView);
            attached = true;
            if (showPanel) {
                Notifier app = Notifier.getInstance();
                // The slider is as wide as the list; its height is derived from the screen height.
                fontSlider = new FileUtil.AnimatedPopup(activity, layout, listWidth, app.percentOf(app.screenHeight, 3), 100);
                // The slider sits below the list. Its Y is the list's top plus its height plus a
                // small gap taken from the screen height.
                fontSlider.setOffset(app.percentOf(app.screenWidth, 2), y + listHeight + app.percentOf(app.screenHeight, 1));
                fontSlider.actionHandler = new FileUtil.ActionHandler();
                fontSlider.actionHandler.listener = new FileUtil.ActionListener() {
                    @Override
                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                        try {
                            // Slot 0 of args holds the new value, which goes straight into the
                            // adapter's textSize.
                            int sliderValue = (int) args.get(0);
                            if (adapter != null) {
                                adapter.textSize = sliderValue;
                            }
                            // invalidateViews redraws the visible rows, so they take the new size
                            // without a new adapter.
                            listView.invalidateViews();
                            TreeListView.this.sliderValue = sliderValue;
                            // fontSize keeps the value so the next buildList, which loadTree runs,
                            // starts from it.
                            fontSize = TreeListView.this.sliderValue;
                            if (changeCallback!=null) {
                                changeCallback.onClick(null);
                            }
                        }
                        catch (Exception ex){

                            ex.printStackTrace();
                        }
                    }
                };
                fontSlider.setSpacing(50);


            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when FileUtil.isEmpty holds for json. Otherwise a new root gets index 0 and is
     * marked expanded, and its descendants receive indexes 1, 2, 3 and so on in the order their
     * items appear, which is pre-order.
     */
    FileUtil.TreeNode parseTree(String json){
        if(FileUtil.isEmpty(json)){
            return null;
        }
        ParseState state = new ParseState();
        FileUtil.TreeNode root = new FileUtil.TreeNode();
        state.nextIndex = 1; // 첫 인덱스 번호

        // parseNodes fills root in place; the state it returns is not needed here.
        parseNodes(json, state, root);
        root.index = 0;
        root.expanded = true;
        return root;
    }

    /**
     * Pairs a node id with its text.
     */
    public class NodeLabel {
        int nodeId;
        String text;

        NodeLabel(int id, String txt) {
            this.nodeId = id;
            this.text = txt;
        }
    }

    /**
     * Cursor and counter shared by every level of parseNodes: position is the next character to
     * read and nextIndex the next node index to hand out.
     */
    class ParseState {
        int position;
        int nextIndex;
    }

    /**
     * Scans the text character by character rather than as JSON. Each 'item':'...' adds a child to
     * node, takes the next index and is read past its closing quote. A later 'child': recurses into the node just made, and a ']'
     * ends this level. state.position is shared through the recursion, so the caller resumes where
     * the nested level stopped.
     */
    private ParseState parseNodes(String json,  ParseState state, FileUtil.TreeNode node) {
        int length = json.length();
        // Latest child added at this level; a following 'child': attaches the nested items under
        // it.
        FileUtil.TreeNode createdNode = null;

        while (state.position < length) {
            char currentChar = json.charAt(state.position);

            // collapsed tag 처리 파트
            if (currentChar == '[') {
                // Looks one and two characters ahead for a [+] or [-] tag.
                currentChar = json.charAt(state.position + 1);
                if (currentChar == '+' || currentChar == '-') {
                    currentChar = json.charAt(state.position + 2);
                    if (currentChar == ']') {
                        // [+] 또는 [-] 태그와 그 다음 한 글자를 건너뜀
                        state.position += 4;
                        continue;
                    }
                }
            }

            // A ']' closes the current level; stepping past it before returning lets the caller
            // continue after the nested list.
            if (currentChar == ']') {
                state.position++;
                return state;
            }

            // child
            if (FileUtil.matchesAt(json, state.position,"'child':")) {
                // Skips the 8-character key so the recursion starts at the nested list's opening
                // bracket.
                state.position += 8;
                state = parseNodes(json, state, createdNode);
            }
            // item
            else if (FileUtil.matchesAt(json, state.position, "'item':'") ) {
                // Example: at 'item':'Apple' the title is Apple; the cursor moves 8 + 5 below and
                // 1 more at the loop's end, landing just after the closing quote.
                String title = FileUtil.substringBetween(json, state.position, "'item':'","'");
                FileUtil.TreeNode newNode = node.addChild(title);

                if (newNode != null) {
                    // Indexes come from the shared counter, so numbering runs on across levels in
                    // reading order.
                    newNode.index = state.nextIndex;
                    state.nextIndex++;
                }
                createdNode = newNode;
                // The title is stepped over, so a bracket in it is not read as a tag or a level end.
                if (title != null) state.position += 8 + title.length();
            }

            // Every branch ends by moving one character on; after an item this steps over its
            // closing quote, and after a nested level over the character following its ']'.
            state.position++;
        }

        return state;
    }

    /**
     * Collects the output text; nodeCount is the id counter passed down the recursion.
     */
    class JsonTreeWriter {
        StringBuilder buffer;
        int nodeCount;

        public JsonTreeWriter() {
            buffer = new StringBuilder();
        }

        public void append(String str) {
            buffer.append(str);
        }

        public void append(char ch) {
            buffer.append(ch);
        }

        public String getString() {
            return buffer.toString();
        }
    }

    /**
     * Writes node and its subtree into writer, making a new writer when given null. The root opens
     * and closes the { 'root': [ ... ] } wrapper and never writes a child key; any other visible
     * node writes its item text and an id, then a 'child' list if it has children, then "},". A
     * hidden node writes nothing and its children are not visited.
     */
    private JsonTreeWriter serializeNode(FileUtil.TreeNode node, JsonTreeWriter writer) {
        if (writer == null) {
            writer = new JsonTreeWriter();
        }

        boolean isRoot = (node.parent == null);

        // root
        if (isRoot) {
            writer.append(" { 'root': [ ");
        }

        if (!node.hidden) {
            if (node.label != null) {
                writer.append(" { 'item':'" + node.getText() + "'");
                writer.append(", 'id':'" + writer.nodeCount + "'");
            }

            if (node.children != null) {
                FileUtil.EventQueue event = new FileUtil.EventQueue();
                // root가 아닌경우 child 배열로 감쌈
                if (!isRoot) {
                    writer.append(",'child':[");
                }
                FileUtil.TreeNode child = node.children.next(event);
                while (child != null) {
                    // nodeCount rises before each child is written, so ids follow pre-order from
                    // 1: the root's first child gets 1, that child's first child 2, and so on. A
                    // hidden child still uses up its number.
                    writer.nodeCount++;
                    writer = serializeNode(child, writer);
                    child = node.children.next(event);
                }
                if (!isRoot) {
                    writer.append(']');
                }
            }

            if (isRoot) {
                writer.append(" ] }");
            }
            else {
                writer.append("},");
            }

        }

        return writer;
    }

    /**
     * Starts from a fresh writer, so ids restart at 1 on every call.
     */
    public String toJson(FileUtil.TreeNode rootNode) {
        JsonTreeWriter writer = serializeNode(rootNode, null);
        return (writer != null) ? writer.getString() : null;
    }

    /**
     * text is what lay between the markers; endIndex is the index just past the end marker.
     */
    class TextCapture {
        String text;
        int endIndex;
    }

    /**
     * Searches from startIndex for the first startMarker and returns the text up to the next
     * endMarker after it, or null when FileUtil.isEmpty holds for any text argument or no match is
     * found. A negative start counts as 0 and one past the end as the last character. Example: in
     * x'item':'ab'y from 0 with markers 'item':' and a single quote, text is ab and endIndex is
     * 12.
     */
    public TextCapture extractBetween(String source, int startIndex, String startMarker, String endMarker) {
        if (FileUtil.isEmpty(source)) return null;
        if (FileUtil.isEmpty(startMarker)) return null;
        if (FileUtil.isEmpty(endMarker)) return null;

        if (startIndex < 0) startIndex = 0;
        int sourceLen = source.length();
        if (startIndex >= sourceLen) startIndex = sourceLen - 1;

        StringBuilder result = new StringBuilder();

        int i = startIndex;
        while (i < sourceLen) {
            if (FileUtil.matchesAt(source, i, startMarker)) {
                int j = i + startMarker.length();
                while (j < sourceLen) {
                    if (FileUtil.matchesAt(source, j, endMarker)) {
                        TextCapture capture = new TextCapture();
                        capture.text = result.toString();
                        capture.endIndex = j + endMarker.length();
                        return capture;
                    }
                    result.append(source.charAt(j));
                    j++;
                }
            }
            i++;
        }

        return null;
    }

    /**
     * Replaces each whole 'item':'...' pair, key and quotes included, with #BLIND#. Titles that
     * isTagged accepts keep their [+] or [-] marker in front, so the collapsed state still
     * shows. All other characters are copied unchanged.
     */
    String maskItemTitles(String jsonInput) {
        if (jsonInput == null) return null;

        int inputLength = jsonInput.length();
        StringBuilder output = new StringBuilder();

        int pos = 0;
        while (pos < inputLength) {
            char currentChar = jsonInput.charAt(pos);

            if (FileUtil.matchesAt(jsonInput, pos, "'item':'") ) {
                TextCapture capture = extractBetween(jsonInput, pos, "'item':'", "'");
                String itemTitle = capture.text;

                if (FileUtil.isTagged(itemTitle)) {
                    // Example: the title [-] Notes is written as [-] #BLIND#, and the cursor jumps
                    // to capture.endIndex, just past the title's closing quote.
                    char flagChar = itemTitle.charAt(1);
                    if (flagChar == '+') {
                        output.append("[+] #BLIND#");
                    } else if (flagChar == '-') {
                        output.append("[-] #BLIND#");
                    } else {
                        output.append("#BLIND#");
                    }
                    pos = capture.endIndex;
                } else {
                    output.append("#BLIND#");
                    pos = capture.endIndex;
                }
            } else {
                output.append(currentChar);
                pos++;
            }
        }

        return output.toString();
    }

    /**
     * Adds the list back to the container and shows the slider; it has to follow detach, since
     * adding a view that still has a parent throws.
     */
    public void attach(){
        this.container.addView(this.listView);
        if(this.fontSlider != null) {
            this.fontSlider.show();
        }
        attached=true;
    }

    /**
     * Detaches and re-attaches the list, parses json, takes its "root" array and stamps ids,
     * levels and states, then builds a fresh adapter at the current fontSize. On a parse failure
     * the error is printed and the list is rebuilt over the previous array.
     */
    public void loadTree(String json){
        detach();
        attach();
        if(this.listHidden) {
            showList();
        }
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("root");
            rootArray = array;
            // Ids restart at 100 for each load.
            this.nextNodeId = 100;
            if(rootArray != null) {
                assignNodeIdsAndStates(rootArray, 0);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        buildList(this.fontSize);

    }

    /**
     * Removes the list and hides the slider; the row selection is forgotten.
     */
    public void detach(){
        this.container.removeView(this.listView);
        if(this.fontSlider != null) {
            this.fontSlider.hide();
        }
        attached = false;
        this.focusPosition = 0;
    }

    /**
     * Releases the slider and drops the view, adapter, array and activity references; the other
     * methods dereference these fields, so the object is not used again after this.
     */
    public void destroy(){
        if(fontSlider != null) {
            fontSlider.release();
            fontSlider = null;
        }
        this.container.removeView(this.listView);
        attached = false;
        foundNode = null;
        rootArray = null;
        adapter = null;
        listView = null;
        container = null;
        activity = null;
    }

    /**
     * Selects the row after 100 ms.
     */
    public void selectPosition(int position){
        selectPosition(position, 100, null);
    }

    /**
     * Posts the selection delay ms later on a Handler bound to the calling thread's Looper. When
     * node is given, its own position replaces position at run time. Focus is requested from touch
     * first, which leaves touch mode, where a ListView does not draw its selection.
     */
    public void selectPosition(int position, long delay, FileUtil.TreeNode node){
        final int pos = position;
        final FileUtil.TreeNode tNode = node;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int _pos = pos;
                    listView.requestFocusFromTouch();
                    if(tNode!=null) _pos = tNode.getPosition();
                    listView.setSelection(_pos);
                    focusPosition = _pos;
                }catch(Exception ex){
                    FileUtil.logError(ex);
                    ex.printStackTrace();
                }
            }
        }, delay);

    }

    /**
     * Bottom edge of the list in its parent's coordinates.
     */
    public int getListBottom(){
        return this.listView.getBottom();
    }

    /**
     * Like loadTree but touches no views: states are reset to open for top-level nodes and closed
     * for all others, no expanded nodes are restored, the adapter keeps its old array, and parse
     * errors are dropped silently.
     */
    public void loadTreeSilently(String json){
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("root");
            rootArray = array;
            this.nextNodeId = 100;
            if(rootArray != null) {
                assignNodeIds(rootArray, 0);
            }
        } catch (Exception e){

        }
    }

    /**
     * INVISIBLE keeps the list's layout space, so views placed around it don't move.
     */
    public void hideList(){
        this.listView.setVisibility(View.INVISIBLE);
        if(this.fontSlider != null) {
            this.fontSlider.hide();
        }
        this.listHidden = true;
    }

    public void showList(){
        this.listView.setVisibility(View.VISIBLE);
        if(this.fontSlider != null) {
            this.fontSlider.show();
        }
        this.listHidden = false;
    }

    /**
     * Returns the item text of the visible row at position, or null. The found node stays in
     * foundNode, which getCurrentItem reads afterwards.
     */
    public String getItemText(int position){
        String itemText = null;
        JSONArray rootNode = this.rootArray;
        walkCounter = 0;
        foundNode = null;
        findOpenNode(position, rootNode);
        if(foundNode != null){
            try {
                itemText = foundNode.getString("item");
            }
            catch(Exception ex){
                ex.printStackTrace();
                Notifier.getInstance().showErrorDetail(1942, ex);
            }
        }
        return itemText;
    }

    /**
     * Returns the item text of the node from the last search by getItemText, toggleNode or
     * expandParent, without a new walk.
     */
    public String getCurrentItem(){
        String itemText = null;
        try {
            if (foundNode != null) {
                itemText = foundNode.getString("item");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return itemText;
    }

    /**
     * Finds the node at the visible row position; if it has children, flips its [+]/[-] title flag
     * along with the matching rootNode expanded flag, and switches each direct child between open
     * and closed. Grandchildren keep their states but are listed only while their parent is open.
     * Example: a top-level node whose two children are closed lists 1 row; clicking row 0 opens
     * both, so the count becomes 3.
     */
    public void toggleNode(int position){
        JSONArray rootNode = this.rootArray;
        this.focusPosition = position;
        walkCounter = 0;
        foundNode = null;
        findOpenNode(position, rootNode);
        if(foundNode != null){
            try {
                // More than five keys means a child array is present, since item, id, node_id,
                // tree_level and tree_state make the first five; a leaf click only reselects the
                // row.
                if (foundNode.length()>5) {
                    if(this.rootNode != null) {
                        String title = foundNode.getString("item");
                        if(title.charAt(0) =='[' && title.charAt(2) ==']') {
                            char flag = title.charAt(1);
                            if (flag == '+' || flag == '-') {
                                // The row's JSON id is used to look up the TreeNode whose expanded
                                // flag mirrors the title flag.
                                int id = FileUtil.parseNodeId(foundNode.getString("id"));
                                FileUtil.TreeNode node = this.rootNode.findById(id);
                                if(flag == '+'){
                                    title = FileUtil.replaceFlag(title,'+', '-', 2);
                                    foundNode.put("item", title);
                                    if (node != null) {
                                        node.expanded = true;
                                    }
                                }
                                else if(flag == '-'){
                                    title = FileUtil.replaceFlag(title,'-', '+', 2);
                                    foundNode.put("item", title);
                                    if(node != null){
                                        node.expanded = false;
                                    }
                                }
                            }
                        }
                    }
                    // Toggle the current node's children
                    JSONArray children = foundNode.getJSONArray("child");
                    for (int i = 0; i < children.length(); i++) {
                        JSONObject child = children.getJSONObject(i);
                        if (child != null) {
                            String treeState = null;
                            try {
                                treeState = child.getString("tree_state");
                            }
                            catch(JSONException ex){
                                String exMessage = ex.getMessage();
                                // A child with no tree_state is left as it is, with nothing
                                // printed.
                                if( !FileUtil.isMessageMatch(exMessage, "No value for tree_state")){
                                    ex.printStackTrace();
                                }
                            }
                            if (treeState != null) {
                                if (treeState.equals("open")) {
                                    child.remove("tree_state");
                                    child.put("tree_state", "closed");
                                } else {
                                    child.remove("tree_state");
                                    child.put("tree_state", "open");
                                }
                            }
                            // setAdapter is used while the list has none; otherwise
                            // notifyDataSetChanged makes it recount rows and rebind views.
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    listView.invalidateViews();
                }
            }
            catch(Exception ex){

            }
        }

        // Selection runs after the rows change, also for a leaf or a failed lookup.
        selectPosition(position);
    }

    /**
     * Opens the node findVisibleNode finds at position, whose count includes closed nodes, so
     * position is a node's place in the full pre-order rather than its row. An open node with
     * children gets a [+] flag turned to [-], currentNode marked expanded, and each direct child
     * opened; a child with no tree_state is given "open". Nothing is closed here.
     */
    public void expandParent(int position, FileUtil.TreeNode currentNode){
        JSONArray rootNode = this.rootArray;
        walkCounter = 0;
        foundNode = null;
        flatIndex = 0;
        findVisibleNode(position, rootNode);
        if(foundNode != null){
            try {
                if (foundNode.length()>5) {
                    String title = foundNode.getString("item");
                    if(title.charAt(0) =='[' && title.charAt(2) ==']') {
                        char flag = title.charAt(1);
                        if (flag == '+' || flag == '-') {
                            if(flag == '+'){
                                title = FileUtil.replaceFlag(title,'+', '-', 2);
                                foundNode.put("item", title);
                                if(currentNode != null){
                                    currentNode.expanded = true;
                                }
                            }
                        }
                    }

                    // Open the current node's children
                    JSONArray children = foundNode.getJSONArray("child");
                    for (int i = 0; i < children.length(); i++) {
                        JSONObject child = children.getJSONObject(i);
                        if (child != null) {
                            String treeState = null;
                            try {
                                treeState = child.getString("tree_state");
                            }
                            catch(JSONException ex){
                                String exMessage = ex.getMessage();
                                // A missing state is the expected case during loadTree, when
                                // children are reached here before their own states are stamped.
                                if( FileUtil.isMessageMatch(exMessage, "No value for tree_state")){
                                    child.put("tree_state", "open");
                                }
                                else{
                                    ex.printStackTrace();
                                }
                            }
                            if (treeState != null) {
                                if (treeState.equals("closed")) {
                                    child.remove("tree_state");
                                    child.put("tree_state", "open");
                                }
                            }
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    listView.invalidateViews();
                }
            }
            catch(Exception ex){

            }
        }

    }

    /**
     * Makes a new adapter over rootArray at size and wires the click listener; the long-press
     * listener is set only if longPressHandler is already non-null at this point.
     */
    public void buildList(float size){
       try {
            this.fontSize = size;
            this.adapter = new TreeAdapter(activity, R.layout.mytable_layout, rootArray, this.fontSize);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 클릭된 항목의 위치를 사용하여 작업 수행
                   toggleNode(position);
                   if(itemClickCallback!=null){
                       itemClickCallback.onClick(null);
                   }
                }
            });
            if(this.longPressHandler != null) {
                // ListAdapter 내부에 포함될 항목 중 하나에 대한 롱클릭 이벤트 처리
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            if (longPressHandler != null) {
                                if (longPressHandler.args == null) {
                                    longPressHandler.args = new FileUtil.ArgList<Object>();
                                }
                                // The pressed row position is the only argument set.
                                longPressHandler.args.put(0, position);
                                longPressHandler.handle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 롱 클릭 이벤트를 소비하지 않음 (false 반환)
                        return false;
                    }
                });
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Stamps node_id and tree_level on each node and resets tree_state: open at level 0, closed
     * below. Example: a top-level node with one child gets 100, the child 101, and the next
     * top-level sibling 102. An exception ends the walk of that array.
     */
    private void assignNodeIds(JSONArray array, int level) {
        if(array == null) return;

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject node = array.getJSONObject(i);
                if (node != null) {
                    node.put("node_id", Integer.toString(nextNodeId));
                    node.put("tree_level", Integer.toString(level));
                    if (level == 0) {
                        node.put("tree_state", "open");
                    } else {
                        node.put("tree_state", "closed");
                    }

                    if(node.length()>5) {
                        JSONArray subArray = node.getJSONArray("child");
                        int subLen = array.length();
                        if (subLen > 0) {
                            // Raising the counter before the descent and lowering it after shifts
                            // the children's ids one past their parent's.
                            nextNodeId++;
                            assignNodeIds(subArray, level + 1);
                            nextNodeId--;
                        }
                    }
                }
                nextNodeId++;
            }
        } catch (Exception e) {
            // catch including JSONException
        }
    }

    /**
     * Like assignNodeIds, but a tree_state already present is kept and only a missing one is
     * filled. When rootNode holds a flagged node as expanded, its JSON id minus one goes to
     * expandParent, matching its full pre-order place when ids follow toJson's numbering from 1;
     * this opens the children before they are visited, so the kept state lists them.
     */
    private void assignNodeIdsAndStates(JSONArray array, int level) {
        if(array == null) return;

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject node = array.getJSONObject(i);
                if (node != null) {
                    node.put("node_id", Integer.toString(nextNodeId));
                    node.put("tree_level", Integer.toString(level));
                    try {
                        // The read only tests whether the key exists; a missing key lands in the
                        // catch.
                        String state = node.getString("tree_state");
                    } catch (JSONException ex) {
                        String exMessage = ex.getMessage();
                        if (FileUtil.isMessageMatch(exMessage, "No value for tree_state")) {
                            if (level == 0) {
                                node.put("tree_state", "open");
                            } else {
                                node.put("tree_state", "closed");
                            }
                        } else {
                            ex.printStackTrace();
                        }
                    }
                    if (this.rootNode != null) {
                        String title = node.getString("item");
                        if (title.charAt(0) == '[' && title.charAt(2) == ']') {
                            char flag = title.charAt(1);
                            if (flag == '+' || flag == '-') {
                                int id = FileUtil.parseNodeId(node.getString("id"));

                                FileUtil.TreeNode objNode = this.rootNode.findById(id);
                                if (objNode != null) {
                                    if (objNode.expanded) {
                                        // Example: id 1, the first node in pre-order, becomes
                                        // place 0 for findVisibleNode.
                                        id--;
                                        expandParent(id, objNode);
                                    }
                                }
                            }
                        }
                    }
                    if(node.length()>5) {
                        JSONArray subArray = node.getJSONArray("child");
                        int subLen = array.length();
                        if (subLen > 0) {
                            nextNodeId++;
                            assignNodeIdsAndStates(subArray, level + 1);
                            nextNodeId--;
                        }
                    }
                }
                nextNodeId++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Result of the last search, shared by getItemText, getCurrentItem, toggleNode and
     * expandParent; each search clears it first.
     */
    private JSONObject foundNode;
    /**
     * Rows passed so far in findOpenNode; callers reset it to 0 before a search.
     */
    private int walkCounter = 0;

    /**
     * Depth-first walk that counts only open nodes and descends only into open ones, stopping once
     * foundNode is set. Example: open A with open children B and C, then open D, gives rows A 0, B
     * 1, C 2, D 3, so matching 3 finds D. A node lacking tree_state throws and ends the walk of
     * that array.
     */
    private void findOpenNode(int matching, JSONArray array) {
        if(array == null) return;
        if (array instanceof JSONArray) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    if(foundNode != null) return;
                    JSONObject node = array.getJSONObject(i);
                    String nodeState;
                    nodeState = node.getString("tree_state");
                    if (nodeState.equals("open")) {
                        if (walkCounter == matching) {
                            foundNode = node;
                            return;
                        }
                        walkCounter++;

                        if(node.length()>5) {
                            JSONArray subArray = node.getJSONArray("child");
                            if(subArray != null && subArray.length()>0) {
                                findOpenNode(matching, subArray);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Nodes passed so far in findVisibleNode, open or closed.
     */
    private int flatIndex;

    /**
     * Counts every node in pre-order and descends into closed nodes too, but only an open node can
     * match. Example: A with closed children B and C, then D, gives A 0, B 1, C 2, D 3; matching 1
     * finds nothing while B is closed.
     */
    private void findVisibleNode(int matching, JSONArray array) {
        if(array == null) return;
        if (array instanceof JSONArray) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    if(foundNode != null) return;
                    JSONObject node = array.getJSONObject(i);
                    String nodeState;
                    nodeState = node.getString("tree_state");
                    if (nodeState.equals("open")) {
                        if (flatIndex == matching) {
                            foundNode = node;
                            return;
                        }
                    }
                    flatIndex++;
                    if(node.length()>5) {
                        JSONArray subArray = node.getJSONArray("child");
                        if(subArray != null && subArray.length()>0) {
                            findVisibleNode(matching, subArray);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * After 100 ms, scrolls smoothly to position; when the list has rows, a position past the end
     * is clamped to the last one. Example: with 5 rows, 9 becomes 4.
     */
    public void scrollToPosition(int position){
        try{
            if(this.listView != null) {
                // 100ms 후에 해당 위치로 스크롤
                final int pos = position;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int _pos = pos;
                            int count = listView.getCount();
                            if(pos>=count && count>0) {
                                _pos = count-1;
                            }
                            listView.smoothScrollToPosition(_pos);
                        }catch(Exception ex){
                            FileUtil.logError(ex);
                            ex.printStackTrace();
                        }
                    }
                }, 100);
            }
        }
        catch(Exception ex){
            FileUtil.logError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Walks the tree reading each node's five fields and descends with the indent grown by two
     * spaces; a node missing any of them ends the walk of its array.
     */
    private void logTree(JSONArray jsonArray, String indent) {
        if(jsonArray == null) return;
        if (jsonArray instanceof JSONArray) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i); // 배열에서 JSONObject를 가져옵니다.
                    if (jsonObject != null) {
                        String item = jsonObject.getString("item");
                        String id = jsonObject.getString("id");
                        String nodeId = jsonObject.getString("node_id");
                        String level = jsonObject.getString("tree_level");
                        String state = jsonObject.getString("tree_state");
                        if(jsonObject.length()>5) {
                            JSONArray subArray = jsonObject.getJSONArray("child");
                            logTree(subArray, indent + "  ");
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Lists the open nodes of rootArray as rows, indented by level. getCount and getView each walk
     * the tree from its start using the adapter's own walkCounter and foundNode, so a row maps to
     * a node by the same count the outer class uses.
     */
    public static class TreeAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        int itemLayoutId;
        JSONArray rootArray;
        int walkCounter = 0;
        JSONObject foundNode;
        int textColor;
        public float textSize;

        public TreeAdapter(Context ctx, int resId, JSONArray rootNode, float textSize) {
            this.context = ctx;
            this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.rootArray = rootNode;
            this.itemLayoutId = resId;
            Notifier app = Notifier.getInstance();
            this.textColor=Color.BLACK;
            this.textSize = textSize;
            // A size below 1 falls back to a value derived from the screen height. This includes
            // fontSize's initial 0 before any slider change.
            if(this.textSize < 1){
                this.textSize = app.percentOf(app.screenHeight, 2);
            }
        }

        @Override
        public int getCount() {
            // The count is rebuilt on every call, so state changes written into rootArray show
            // after notifyDataSetChanged or invalidateViews.
            walkCounter = 0;
            countOpenNodes(rootArray);
            return walkCounter;

        }

        /**
         * Rows are not exposed as items; getItemId returns the position itself.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public int getItemType(int i) {
            return 0;
        }

        /**
         * Adds one to walkCounter per open node and recurses into its children; the recursive call
         * returns the shared counter, so assigning it back keeps the total. Example: an open node
         * with two open children counts 3.
         */
        int countOpenNodes(JSONArray jsonArray) {
            if (jsonArray instanceof JSONArray) {
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i); // 배열에서 JSONObject를 가져옵니다.
                        String nodeState = jsonObject.getString("tree_state");
                        if (nodeState.equals("open")) {
                            walkCounter++;
                            if (jsonObject.length()>5) {
                                JSONArray subArray = jsonObject.getJSONArray("child");
                                walkCounter = countOpenNodes(subArray);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
            return walkCounter;
        }

        /**
         * Same walk as the outer findOpenNode, on this adapter's own fields.
         */
        void findOpenNode(int matching, JSONArray jsonArray) {
            if (jsonArray instanceof JSONArray) {
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if(foundNode != null) return;
                        JSONObject jsonObject = jsonArray.getJSONObject(i); // 배열에서 JSONObject를 가져옵니다.
                        String nodeState;
                        String item;
                        nodeState = jsonObject.getString("tree_state");
                        if (nodeState.equals("open")) {
                            if (walkCounter == matching) {
                                item = jsonObject.getString("item");
                                foundNode = jsonObject;
                                return;
                            }
                            walkCounter++;

                            if(jsonObject.length()>5) {
                                JSONArray subArray = jsonObject.getJSONArray("child");
                                if(subArray != null && subArray.length()>0) {
                                    findOpenNode(matching, subArray);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }

        private Resources getResources(){
            return this.context.getResources();
        }


        /**
         * Reuses view when given, otherwise inflates the row layout. Looks up the row's node,
         * indents its text by two spaces plus three per level, and applies the current color and
         * size; for example, level 2 gives 8 spaces. Only level 0 rows get the circle image, the
         * rest are cleared because a recycled view may still show one. A failed lookup leaves the
         * view as it was.
         */
        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(itemLayoutId, viewGroup, false);
            }
            try {
                String item = null;
                String levelStr = null;
                int level = 0;
                String spaceStr = "  ";
                walkCounter = 0;
                foundNode = null;
                findOpenNode(index, rootArray);
                item = foundNode.getString("item");
                levelStr = foundNode.getString("tree_level");
                level = Integer.valueOf(levelStr);
                for(int i=0; i < level; i++){
                    spaceStr += "   ";
                }
                TextView cellTitle = view.findViewById(R.id.cellTitle);
                cellTitle.setTextColor(this.textColor);
                cellTitle.setTextSize(this.textSize);
                cellTitle.setText(spaceStr + item);

                ImageView cellImage = view.findViewById(R.id.cellImage);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.circle);
                if(level == 0) {
                    cellImage.setImageBitmap(bitmap);
                }
                else{
                    cellImage.setImageBitmap(null);
                }
            } catch (Exception e) {
            }
            return view;
        }
    }

}
