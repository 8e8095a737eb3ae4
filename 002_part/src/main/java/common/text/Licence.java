package common.text;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Copyright and licensing of a product: its name, version and build for display, the conditions
 * it is given under, and the About menu that shows both over the product's frame.
 */
public class Licence {
    JFrame frame;
    String product;
    String years;
    String version;
    String build;

    public Licence(JFrame frame, String product, String years, String version, String build) {
        this.frame = frame;
        this.product = product;
        this.years = years;
        this.version = version;
        this.build = build;
    }

    public String getFullSpec() {
        return product + " " + version + " (build " + build + ")";
    }

    public String getShortConditions() {
        return "Copyright (c) " + years + " the authors of " + product + ".\n"
            + "This program is free to use and to pass on unchanged.\n"
            + "It is provided as it is, without warranty of any kind: you use it at your own risk.";
    }

    public JMenu getAboutMenu() {
        JMenu about = new JMenu("About");
        JMenuItem item = new JMenuItem("About " + product);
        about.add(item);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JOptionPane.showMessageDialog(frame, getFullSpec() + "\n\n" + getShortConditions(), "About " + product, JOptionPane.INFORMATION_MESSAGE);
            }
        });
        return about;
    }
}
