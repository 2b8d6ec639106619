/*
 * Holds one notification's content as Gson parses it in RunnableShowNotify, with the public fields
 * filled directly from matching JSON names. The getters turn any missing string into "". The
 * *Visible methods report whether the field that drives a part of the notification (title, text,
 * imageData or a button's label) is present at all, so showNotify can switch each part on or off.
 */
package net.meltavio.client;

public class NotifyConfig {

    /**
     * A field stays null when its key is absent from the JSON; null is how a value that was not
     * sent is told apart from an empty string.
     */
    public String type;
    public String id;
    public String titleColor;
    public String title;

    public String text;
    public String textColor;

    public String imageData;

    public String button1Label;
    public String button1Color;
    public String button1Action;

    public String button2Label;
    public String button2Color;
    public String button2Action;

    public String button3Label;
    public String button3Color;
    public String button3Action;

    public String defaultAction;
    public String appSubText;

    /**
     * Unlike the other getters, it returns null when no id was sent, and showNotify puts that
     * value into the intents as it is.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns "" when type is absent, so the equals("message") check in run needs no null test and
     * treats a missing type as not a message.
     */
    public String getType() {
        if(type!=null) {
            return type;
        }
        return "";
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppSubText() {
        if(appSubText!=null) {
            return appSubText;
        }
        return "";
    }
    /**
     * This one-argument overload stores the subtext and serves as its setter.
     */
    public void getAppSubText(String appSubText) {
        this.appSubText = appSubText;
    }

    /**
     * Presence, not content, decides: a title of "" still counts as visible and produces an empty
     * colored title.
     */
    public Boolean getTitleVisible() {
        if(title!=null) {
            return true;
        } else {
            return false;
        }
    }

    public String getTitleColor() {
        if(titleColor!=null) {
            return titleColor;
        }
        return "";
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getTitle() {
        if(title!=null) {
            return title;
        }
        return "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getTextVisible() {
        if(text!=null) {
            return true;
        } else {
            return false;
        }
    }

    public String getTextColor() {
        if(textColor!=null) {
            return textColor;
        }
        return "";
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getText() {
        if(text!=null) {
            return text;
        }
        return "";
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * True for any non-null imageData, even "", which decodes to no bytes and therefore no bitmap.
     */
    public Boolean getImageVisible() {
        if(imageData!=null) {
            return true;
        } else {
            return false;
        }
    }

    public String getImageData() {
        if(imageData!=null) {
            return imageData;
        }
        return "";
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }


    /**
     * A button appears when its label is present. Its color and action may be missing and then
     * come back as "", so showNotify substitutes the default color but sends an empty action,
     * which runAction ignores.
     */
    public Boolean getButton1Visible() {
        if(button1Label!=null) {
            return true;
        } else {
            return false;
        }
    }

    public String getButton1Label() {
        if(button1Label!=null) {
            return button1Label;
        }
        return "";
    }

    public void setButton1Label(String button1Label) {
        this.button1Label = button1Label;
    }

    public String getButton1Color() {
        if(button1Color!=null) {
            return button1Color;
        }
        return "";
    }

    public void setButton1Color(String button1Color) {
        this.button1Color = button1Color;
    }

    public String getButton1Action() {
        if(button1Action!=null) {
            return button1Action;
        }
        return "";
    }

    public void setButton1Action(String button1Action) {
        this.button1Action = button1Action;
    }


    public Boolean getButton2Visible() {
        if(button2Label!=null) {
            return true;
        } else {
            return false;
        }
    }

    public String getButton2Label() {
        if(button2Label!=null) {
            return button2Label;
        }
        return "";
    }

    public void setButton2Label(String button2Label) {
        this.button2Label = button2Label;
    }

    public String getButton2Color() {
        if(button2Color!=null) {
            return button2Color;
        }
        return "";
    }

    public void setButton2Color(String button2Color) {
        this.button2Color = button2Color;
    }

    public String getButton2Action() {
        if(button2Action!=null) {
            return button2Action;
        }
        return "";
    }

    public void setButton2Action(String button2Action) {
        this.button2Action = button2Action;
    }


    public Boolean getButton3Visible() {
        if(button3Label!=null) {
            return true;
        } else {
            return false;
        }
    }

    public String getButton3Label() {
        if(button3Label!=null) {
            return button3Label;
        }
        return "";
    }

    public void setButton3Label(String button3Label) {
        this.button3Label = button3Label;
    }

    public String getButton3Color() {
        if(button3Color!=null) {
            return button3Color;
        }
        return "";
    }

    public void setButton3Color(String button3Color) {
        this.button3Color = button3Color;
    }

    public String getButton3Action() {
        if(button3Action!=null) {
            return button3Action;
        }
        return "";
    }

    public void setButton3Action(String button3Action) {
        this.button3Action = button3Action;
    }

    public String getDefaultAction() {
        if(defaultAction!=null) {
            return defaultAction;
        }
        return "";
    }

    public void setDefaultAction(String defaultAction) {
        this.defaultAction = defaultAction;
    }
}
