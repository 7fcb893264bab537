/*
 * Runs a menu system loaded from the /menu.raw resource. Each menu record in items holds header
 * bytes followed, from index 12 on, by ids of entry records in elements. handleInput moves a
 * cursor through the current menu, activates the entry under it, or runs the menu's own command.
 * Command 1 opens another menu and command 3 returns to the point stored in the current menu's
 * return fields. Every menu switch releases the input slots of the old menu's type-two entries and
 * allocates new ones for the new menu, so load must run before any other call.
 */
package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;

import java.io.DataInputStream;
import java.io.InputStream;

public class BaseScreen {
    
    public static int selectedPage = -1;
    public static int activeItem = -1;

    /**
     * Menu records by id: byte 0 is the id, 1 and 2 the return menu and cursor index (-1 when
     * unset), 3 the last index, 5 the save-return flag read by switchMenu, 8 and 9 the menu's
     * command and parameter, and 12 onward the element ids.
     */
    private byte[][] items;
    /**
     * Entry records: byte 2 is the tag, the type is read from offset 3, bytes 5 to 7 are the flags
     * tested when placing the cursor, 8 is the input slot of type-two entries, and 9 and 10 are
     * the command and parameter.
     */
    private byte[][] elements;
    private int menuIndex;
    private int itemIndex;
    public int pendingMask;

    private int mask = 0;

    public BaseScreen() {
        GameCore.logInfo("Menu c'tor start");
        menuIndex = 9;
        itemIndex = 12;
        GameCore.logInfo("Menu c'tor end");
    }

    public void load() {
        // Loading runs only once, so later calls keep any edits made through linkElement,
        // saveState or createItem. Capacities are fixed at 37 menus and 171 entries, and any
        // exception ends loading silently, leaving the remaining records null.
        if (items == null && elements == null) {
            InputStream in = FourWheelX3D.instance.getClass().getResourceAsStream("/menu.raw");
            DataInputStream stream = new DataInputStream(in);
            try {
                int i;
                int count;
                int length = 0;
                int id = 0;
                items = new byte[37][];
                elements = new byte[171][];
                count = stream.readByte() & 0xFF;

                for (i = 0; i < count; i++) {
                    length = stream.readByte() & 0xFF;
                    id = stream.readByte();
                    // The stored length counts the id byte, so the record gets length + 3 bytes:
                    // four header bytes here, then length - 1 payload bytes from offset 4.
                    // Example: length 20 gives a 23-byte record whose byte 3 is 22, with bytes 4
                    // to 22 read from the stream.
                    items[id] = new byte[length + 3];
                    items[id][0] = (byte) id;
                    items[id][1] = -1;
                    items[id][2] = -1;
                    items[id][3] = (byte) (items[id].length - 1);
                    stream.readFully(items[id], 4, length - 1);
                }

                for (i = 0; i < 171; i++) {
                    length = stream.readByte() & 0xFF;
                    elements[i] = new byte[length + 2];
                    elements[i][0] = 0;
                    elements[i][1] = 2;
                    stream.readFully(elements[i], 2, length);
                }


            } catch (Exception ex) {
            } finally {
                try {
                    stream.close();
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public byte[] getElement(byte id) {
        return elements[id & 0xFF];
    }

    public byte[] getElementAt(int id) {
        return elements[id];
    }

    public byte[] getItem(int id) {
        return items[id];
    }

    /**
     * Steps by dir through GameCore.wrapIntoRange bounded by 12 and the last index. It keeps
     * stepping past entries of type 2, entries with flag 5 or 6 clear, and entries with flag 7
     * set, and stops once it is back at the start. A menu with no other selectable entry therefore
     * leaves the cursor in place, and nothing is deactivated.
     */
    private void moveCursor(int dir, byte[] item) {
        int view = item[itemIndex] & 0xFF;
        int slide = itemIndex;

        itemIndex += dir;
        itemIndex = (byte) GameCore.wrapIntoRange(itemIndex, 12, item.length - 1);

        while ((getElementType(item[itemIndex] & 0xFF) == 2 || getCurrentElement()[5] == 0 || getCurrentElement()[6] == 0 || getCurrentElement()[7] != 0) && itemIndex != slide) {
            itemIndex += dir;
            itemIndex = (byte) GameCore.wrapIntoRange(itemIndex, 12, item.length - 1);
        }

        if (slide != itemIndex) {
            deactivateSlot(view, item[itemIndex] & 0xFF);
        }
    }

    /**
     * While a type-two entry is selected, input also goes to its slot. Actions 3 and 4 then stop
     * moving the cursor, so only actions 15 and 16 navigate.
     */
    public void handleInput(KeyState input) {
        byte[] sl = getCurrentElement();
        if (isTypeTwo(sl)) {
            GameCore.updateInput(sl[8], input);
        }

        byte[] list = getCurrentMenu();
        boolean canNav = !isTypeTwo(getCurrentElement());
        int dir = 0;
        if ((canNav && input.isActionPressed(3)) || input.isActionPressed(15)) {
            dir = -1;
        } else if ((canNav && input.isActionPressed(4)) || input.isActionPressed(16)) {
            dir = 1;
        }

        if (dir != 0) {
            moveCursor(dir, list);
        } else if (input.isActionPressed(7) && (canNav || !input.isPressed(32))) {
            activateSelected();
        } else if (input.isActionPressed(8)) {
            executeCurrent();
        }
    }

    /**
     * Hands over the staged mask if the entry's tag matches activeItem. It then runs byte 9 as the
     * command, with byte 10 as the parameter, or 0 when the record is only ten bytes long.
     */
    private void activateSelected() {
        int command = 0;
        int param = 0;
        byte[] item = getCurrentElement();

        collectMask(item[2] & 0xFF);
        if (hasParams(item)) {
            command = item[9] & 0xFF;
            if (item.length > 10) {
                param = item[10] & 0xFF;
            }
            executeCommand(command, param);
        }
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public byte[] getCurrentMenu() {
        return items[menuIndex];
    }

    public byte[] getCurrentElement() {
        return elements[items[menuIndex][itemIndex] & 0xFF];
    }

    public int getItemIndex() {
        return itemIndex;
    }

    /**
     * Ignores the current menu. Unlike switchMenu, it saves no return point and leaves the old
     * entry's input cursor on.
     */
    public void setMenuIndex(int id) {
        if (id != menuIndex) {
            int last = menuIndex;
            menuIndex = id;
            itemIndex = findFirstLinked(items[menuIndex]);
            switchItems(last, id);
        }
    }

    public int getParam(int id) {
        return getElementAt(id)[9] & 0xFF;
    }

    public void setParams(int id, int p1, int p2) {
        writeParams(getElementAt(id), p1, p2);
    }

    public void setParam(int id, int val) {
        getElementAt(id)[9] = (byte)val;
    }

    public void writeParams(byte[] element, int p1, int p2) {
        element[9] = (byte)p1;
        element[10] = (byte)p2;
    }

    /**
     * With tag -1 the return index is -1. Otherwise it is the first index in menu whose entry
     * carries tag, which is also -1 when none does.
     */
    public void linkElement(int item, int menu, int tag) {
        byte[] data = getItem(item);
        data[1] = (byte)menu;
        if (tag == -1) {
            data[2] = (byte)tag;
        } else {
            data[2] = (byte)findIndexByTag(getItem(menu), tag);
        }
    }

    public void saveState(int id) {
        byte[] item = getItem(id);
        item[1] = (byte) menuIndex;
        item[2] = (byte) itemIndex;
    }

    public void selectByTag(int tag) {
        itemIndex = findIndexByTag(items[menuIndex], tag);
    }

    public final int getPendingMask() {
        return pendingMask;
    }

    public final void clearPending() {
        pendingMask = 0;
    }

    public boolean sameTag(byte[] subMenu) {
        return getCurrentElement()[2] == subMenu[2];
    }

    /**
     * Restores the current menu's stored return point and clears it, so a second jumpBack finds
     * nothing stored. With no stored point, both indices become -1 and acquireItems ignores that
     * menu. The old entry's cursor is switched off only when a real target exists.
     */
    public void jumpBack() {
        int lm = menuIndex;
        int li = itemIndex;
        byte[] item = getCurrentMenu();
        menuIndex = item[1];
        itemIndex = item[2];

        item[1] = -1;
        item[2] = -1;
        switchItems(lm, menuIndex);

        if (menuIndex != -1 && itemIndex != -1) {
            deactivateSlot(items[lm][li] & 0xFF, items[menuIndex][itemIndex] & 0xFF);
        }
    }

    public boolean hasParams(byte[] theItem) {
        return theItem.length > 9;
    }

    /**
     * Hands each slot back to GameCore and sets byte 8 to -1, the value deactivateSlot reads as
     * holding no slot. Ids outside 0 to 36, including -1, are ignored.
     */
    public void releaseItems(int menuIndex) {
        if (menuIndex < 0 || menuIndex >= 37) {
            return;
        }

        byte[] list = getItem(menuIndex);
        for (int i = 0; i < countItems(list); i++) {
            byte[] item = elementAt(list, i + 12);
            if (isTypeTwo(item)) {
                byte slot = item[8];
                item[8] = -1;
                GameCore.releaseInputSlot(slot);
            }
        }
    }

    public void acquireItems(int menuIndex) {
        if (menuIndex < 0 || menuIndex >= 37) {
            return;
        }

        byte[] list = getItem(menuIndex);
        for (int i = 0; i < countItems(list); i++) {
            byte[] item = elementAt(list, i + 12);
            if (isTypeTwo(item)) {
                item[8] = (byte) GameCore.allocInputSlot();
            }
        }
    }

    public void switchItems(int p1, int p2) {
        releaseItems(p1);
        acquireItems(p2);
    }

    public void deactivateSlot(int id, int nextId) {
        byte[] item1 = getElementAt(id);
        if (isTypeTwo(item1) && item1[8] != -1) {
            GameCore.setInputCursor(item1[8], false);
        }
    }

    /**
     * The bits from setMask are moved into pendingMask and cleared only when the activated tag
     * equals activeItem; otherwise they stay staged.
     */
    public void collectMask(int item) {
        if (item == activeItem) {
            pendingMask |= mask;
            mask = 0;
        }
    }

    /**
     * When the current menu's byte 5 is 1, it becomes newMenu's return point, so a back command
     * there returns here. The old entry id is taken before menuIndex changes because the cursor is
     * reset afterwards. There is no equality check, so switching to the current menu still resets
     * the cursor and reallocates slots.
     */
    public void switchMenu(int newMenu) {
        byte[] item;

        if (items[menuIndex][5] == 1) {
            saveState(newMenu);
        }
        int lm = menuIndex;
        int last = items[lm][itemIndex] & 0xFF;
        menuIndex = newMenu;
        item = getCurrentMenu();
        itemIndex = findFirstLinked(item);
        switchItems(lm, menuIndex);
        lm = item[itemIndex] & 0xFF;
        deactivateSlot(last, lm);
    }

    /**
     * Any command other than 1 or 3 does nothing, including 2, the command byte of type-two
     * entries.
     */
    private void executeCommand(int command, int param) {
        switch (command) {
            case 1:
                switchMenu(param);
                break;
            case 3:
                jumpBack();
                break;
        }
    }

    public void executeCurrent() {
        int command = getCurrentMenu()[8] & 0xFF;
        int param = getCurrentMenu()[9] & 0xFF;
        executeCommand(command, param);
    }

    public int countItems(byte[] list) {
        return list.length - 12;
    }

    private byte[] elementAt(byte[] list, int i) {
        return elements[list[i] & 0xFF];
    }

    public int findIndexByTag(byte[] list, int tag) {
        for (int i = 12; i < list.length; i++) {
            byte [] e = elements[list[i] & 0xFF];
            if ((e[2] & 0xFF) == tag) {
                return i;
            }
        }
        
        return -1;
    }

    public static void setSlotValue(byte[] e, int val) {
        GameCore.writeShort(e, 10, val);
    }

    public static void setType(byte[] e, int type) {
        GameCore.writeShort(e, 3, type);
    }

    /**
     * The type also indexes GameCore.strings, which is where getTypeName finds the name.
     */
    public static void setTypeNamed(byte[] e, int type, String name) {
        GameCore.writeShort(e, 3, type);
        GameCore.strings[type] = name;
    }

    public void setElementType(int id, int type) {
        GameCore.writeShort(elements[id], 3, type);
    }

    public void setElementTypeNamed(int id, int type, String name) {
        GameCore.writeShort(elements[id], 3, type);
        GameCore.strings[type] = name;
    }

    public static int getSlotValue(byte[] e) {
        return GameCore.readShort(e, 10);
    }

    public static String getSlotName(byte[] e) {
        return GameCore.strings[GameCore.readShort(e, 10)];
    }

    public static int getType(byte[] e) {
        return GameCore.readShort(e, 3);
    }

    public int getElementType(int id) {
        return GameCore.readShort(elements[id & 0xFF], 3);
    }

    public static String getTypeName(byte[] e) {
        return GameCore.strings[GameCore.readShort(e, 3)];
    }

    /**
     * Looks for an entry with flags 6 and 5 set, flag 7 clear, and a command other than 3, the
     * back command.
     */
    public boolean hasUsableItem(int menu) {
        byte[] list = items[menu];
        int count = countItems(list);
        for (int i = 12; i < 12 + count; i++) {
            byte[] e = elementAt(list, i);
            if (e[6] != 0) {
                if (e[5] != 0 && hasParams(e) && e[9] != 3 && e[7] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public int findFirstFree(byte[] menu) {
        for (int i = 12; i < menu.length; i++) {
            byte[] e = elements[menu[i] & 0xFF];
            if (getType(e) != 2) {
                if (e[7] == 0) {
                    return i;
                }
            }
        }
        return 12;
    }

    public int findFirstLinked(byte[] menu) {
        for (int i = 12; i < menu.length; i++) {
            byte[] e = elements[menu[i] & 0xFF];
            if (getType(e) != 2) {
                if (e[6] == 1) {
                    if (e[5] == 1 && (e[7] == 0)) {
                        return i;
                    }
                }
            }
        }
        return 12;
    }

    public boolean isTypeTwo(byte[] item) {
        return hasParams(item) && item[9] == 2;
    }

    public void setMask(int m) {
        mask = m;
    }

    public void addItem(int item, int menu) {
        createItem(item, menu, menuIndex, -1, -1, 0);
    }

    public void addItemWithParam(int item, int menu, int param) {
        createItem(item, menu, param, -1, -1, 0);
    }

    /**
     * Edits the page selectedPage and its entry activeItem, both taken from the static fields. The
     * tag goes into the page record's slot value and active, selected and slotIndex into its bytes
     * 6 to 8. A defaultParam other than -1 gives the entry command 1 to open that menu; -1 writes
     * command 0, which executeCommand ignores.
     */
    public void createItem(int tag, int typeElem, int defaultParam, int active, int selected, int slotIndex) {
        byte[] titem = items[selectedPage];

        setSlotValue(titem, tag);
        setElementType(activeItem, typeElem);

        titem[6] = (byte)active;
        titem[7] = (byte)selected;
        titem[8] = (byte)slotIndex;

        if (defaultParam != -1) {
            writeParams(elements[activeItem], 1, defaultParam);
        } else {
            writeParams(elements[activeItem], 0, -1);
        }

        // With byte 5 cleared, switching to a selectedPage that is already current saves no return
        // point, but it still resets the cursor and slots.
        titem[5] = 0;
        switchMenu(selectedPage);
    }
}
