/*
 * Builds a widget tree from a binary screen resource read with DataInputStream: a comma-terminated
 * list of image names, a mode byte, one skipped byte, the design width and height, then widget
 * records until an empty type string or end of stream. Each record's position and size is rescaled
 * from the design size to screenWidth and screenHeight. In mode 0 a Form record becomes a
 * MenuPanel root, in mode 1 a new page of a MenuList root, and other records join the latest form.
 * The image cache, target size, root, listener and mode are static and shared by every load.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Image;

public final class ScreenLoader {

	private String[] names;
	private Image[] images;
	/**
	 * Number of filled slots in names and images; the two arrays are parallel.
	 */
	private static int imageCount;
	/**
	 * When set, findImage asks it instead of the cache, and readScreen skips preloading.
	 */
	private static ImageLoader imageLoader;
	
	private static int screenWidth;
	private static int screenHeight;

	private static Widget rootWidget;
	private static TextListener context;

	private static int mode;

	private static ScreenLoader instance;

	/**
	 * Only the first call's listener is kept; later listeners are ignored.
	 */
	public static synchronized ScreenLoader getInstance(TextListener listener) { 
		if (instance == null) { 
			context = listener; 
			instance = new ScreenLoader(listener);
		} 
		return instance; 
	} 

	
	private ScreenLoader(TextListener listener) {
		names = new String[1024];
		images = new Image[1024];
		context = listener;
	}

	public static void setImageLoader(ImageLoader loader) {
		imageLoader = loader;
	}

	/**
	 * Empty names yield null; otherwise the loader's result, or the cached image whose stored name
	 * matches exactly, or null if none does.
	 */
	private Image findImage(String name) {
		if(name.length() <= 0) {
			return null;
		}
		if (imageLoader != null) {
			return imageLoader.loadImage(name.replace('\\', '/'));
		}
		int index = -1;
		Image image = null;
		for(int i = 0; i < imageCount; i++) {
			if(name.equals(names[i])) {
				index = i;
				break;
			}
		}
		if(index == -1) {
			return null;
		}
		image = images[index];
		return image;
	}

	/**
	 * Names of four characters or fewer return null, and a failed Image.createImage is printed and
	 * returns null, leaving a null slot in the cache.
	 */
	private static Image loadImage(String name) {
		Image image = null;
		try {
			if(name.length() <= 4) {
				return null;
			}
			image = Image.createImage(name);
		}
		catch(Exception error) {
			error.printStackTrace();
		}
		return image;
	}

	/**
	 * Sets the target size to 320 by 240; readScreen uses the design size only while a dimension
	 * is still 0.
	 */
	public static void setScreenSize(int width, int height) {
		screenWidth = 320;
		screenHeight = 240;

	}

	/**
	 * Any exception, including a missing resource, gives null.
	 */
	public final Widget loadScreen(String fname) {
		Widget root = null;
		try {
			DataInputStream dis = new DataInputStream(fname.getClass().getResourceAsStream(fname));
			
			root = readScreen(dis);
			dis.close();
		} 
		catch(Exception e) {
			root = null;
		}
		return root;
	}

	private Widget readScreen(DataInputStream dis) {
		MenuPanel form = null;
		Widget widget;
		try {
			int x = 0;
			int y = 0;
			int width = 0;
			int height = 0;
			String name = "";
			String caption = "";
			String command = "";
			int bgColor = 0;
			boolean transparent = true;
			boolean bordered = true;
			int borderColor = 0;
			int textColor = 0;
			int focusBorderColor = 0;
			int focusBgColor = 0;
			short itemIndex = 0;
			String normalImageName = null;
			String focusImageName = null;
			short normalTransform = 0;
			short focusTransform = 0;
			byte textAlign = 0;
			byte imageAlign = 0;

			int start = 0;
			widget = null;
			
			String imageNames = dis.readUTF(); // image names
			
			// Only names followed by a comma are taken, so the list needs a trailing comma. Empty
			// entries, names already loaded and any beyond 1024 are dropped.
			for(int i = 0; i < imageNames.length(); i++) {
				if (imageNames.charAt(i) == ',') {
					int end = i; 
					String imagePath = imageNames.substring(start, end);
					
					if(imagePath.length() > 0 && imageCount < names.length) {
						if (imageLoader == null && findImage(imagePath) == null) {
							names[imageCount] = imagePath;
							images[imageCount] = loadImage(imagePath.replace('\\', '/'));
							imageCount++;
						}
					}
					start = end + 1;
				}
			}
			// mode picks the root: 0 for a single MenuPanel, 1 for a tabbed MenuList.
			mode = dis.readByte();
			dis.readByte();  // skipped
			
			short designWidth = dis.readShort();  // screen width
			if(screenWidth == 0) {
				screenWidth = designWidth;
			}
			short designHeight = dis.readShort();

			
			if(screenHeight == 0) {
				screenHeight = designHeight;
			}
			if(mode == 1) {
				// Width and height reduce to screenWidth and screenHeight; a design size of 0
				// throws ArithmeticException and the load returns null.
				rootWidget = new MenuList(0, 0, ((designWidth << 12) * screenWidth / designWidth) >> 12, ((designHeight << 12) * screenHeight / designHeight) >> 12);
			}

			String type;
			while (!(type = dis.readUTF()).equals("")) { // widget header
				
				// Scales with 12 fraction bits. Example: design width 176, screen width 320, x 88
				// gives (88 * 4096 * 320 / 176) >> 12 = 160. The product must stay within int
				// range, so at width 320 values must be at most 1638.
				x = (((dis.readShort() << 12) * screenWidth / designWidth)) >> 12;  // x , y, w, h
				y = (((dis.readShort() << 12) * screenHeight / designHeight)) >> 12;
				width = (((dis.readShort() << 12) * screenWidth / designWidth)) >> 12;
				height = (((dis.readShort() << 12) * screenHeight / designHeight)) >> 12;
				
				// Every field is read for every record, so the stream stays aligned even when an
				// unknown type is skipped.
				name = dis.readUTF();
				caption = dis.readUTF();
				command = dis.readUTF();

				// style
				bgColor = dis.readInt();
				transparent = dis.readBoolean(); //transparent
				bordered = dis.readBoolean(); //bordered
				borderColor = dis.readInt();
				textColor = dis.readInt();
				focusBorderColor = dis.readInt();
				focusBgColor = dis.readInt();
				itemIndex = dis.readShort();

				normalImageName = dis.readUTF(); // normal image;
				focusImageName = dis.readUTF(); // focus image
				normalTransform = dis.readShort();  // normal transform
				focusTransform = dis.readShort();
				textAlign = dis.readByte();
				imageAlign = dis.readByte();
				
				if(type.equals("Label")) {
					widget = new LabelItem(name, x, y, width, height);
				}
				else
				{
					if(type.equals("Button")) {
						widget = new ChoiceItem(name, x, y, width, height);
						((ChoiceItem) widget).setListener(context);
					}
					else
					{
						if(type.equals("ComboBox")) {
							// ChoiceBox receives the latest form, which is null if no Form came
							// before it.
							widget = new ChoiceBox(form, name, x, y, width, height);
							((ChoiceBox) widget).setListener(context);
						}
						else
						{
							if(type.equals("TextField")) {
								widget = new TextBox(name, caption, x, y, width, height);
								
								((TextBox) widget).textListener = context;
							}
							else
							{
								if(type.equals("TextBox")) {
									widget = new WrappedList(name, caption, x, y, width, height);
								}
								else
								{
									if(type.equals("Grid")) {
										widget = new GridPanel(name, x, y, width, height, 3, 3, height / 2);
										((GridPanel) widget).setListener(context);
									}
									else
									{
										if(type.equals("Progress")) {
											widget = new ProgressBar(name, x, y, width, height);
										}
										else if(type.equals("Form")) {
											// In mode 0 each Form replaces rootWidget, so only the
											// last Form is returned.
											if(mode == 0) {
												rootWidget = new MenuPanel(name, x, y, width, height);
												form = (MenuPanel) rootWidget;
											}
											else {
												((MenuList) rootWidget).addItem(name);
												// addItem selects the page it adds, so currentItem
												// is that new page.
												form = ((MenuList) rootWidget).currentItem();
											}
											form.setListener(context);
											widget = form;
											form.posX = x;
											form.posY = y;
											form.width = width;
											form.height = height;
										}
										else {
											continue;
										}
									}
								}
							}
						}
					}
				}
				

				// A record of an unknown type is skipped above.
				widget.setCommand(command);
				widget.setBgColor(bgColor);
				widget.setTransparent(transparent);
				widget.setBordered(bordered);
				widget.setBorderColor(borderColor);
				widget.setTextColor(textColor);
				widget.setFocusBorderColor(focusBorderColor);
				widget.setFocusBgColor(focusBgColor);
				// Records other than Form need a Form before them; with form still null this
				// throws and readScreen returns null.
				if(!type.equals("Form")) {
					form.addItem(widget);
				}
				widget.setItemIndex((char) itemIndex);
				// readUTF gives an empty string for no image, which findImage turns into null.
				widget.setNormalImage(findImage(normalImageName));
				widget.setFocusImage(findImage(focusImageName));
				widget.setNormalTransform((char) normalTransform);
				widget.setFocusTransform((char) focusTransform);
				widget.setTextAlign((char) textAlign);
				widget.setImageAlign((char) imageAlign);
				widget.setCaption(caption);
				
			}
			// Selects the first page so the pages' states match the list; the end-of-stream path
			// does the same.
			if(mode == 1) {
				rootWidget.selectedIndex = (byte) 0;
				rootWidget.updateSelection();
			}
			return rootWidget;
		}
		catch(EOFException eof) {
			if(mode == 1) {
				rootWidget.selectedIndex = (byte) 0;
				rootWidget.updateSelection();
			}
			
			return rootWidget;


		}
		catch(Exception ex) {

			// Any other error returns null instead of a partial tree.
			ex.printStackTrace();
			return null;
		}
	}

}
