package util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringUtilities {

    /**
     * Lays out the first rows*cols children of parent, in the SpringLayout parent already has, as
     * a grid: each column is as wide as its widest cell and each row as tall as its tallest, with
     * the given start and padding. The parent's size follows the grid.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols,
				       int initialX, int initialY, int xPad, int yPad) {
	SpringLayout layout = (SpringLayout)parent.getLayout();

	Spring x = Spring.constant(initialX);
	for(int c=0; c<cols; c++) {
	    Spring width = Spring.constant(0);
	    for(int r=0; r<rows; r++)
		width = Spring.max(width, cell(parent, layout, r, c, cols).getWidth());
	    for(int r=0; r<rows; r++) {
		SpringLayout.Constraints cons = cell(parent, layout, r, c, cols);
		cons.setX(x);
		cons.setWidth(width);
	    }
	    x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
	}

	Spring y = Spring.constant(initialY);
	for(int r=0; r<rows; r++) {
	    Spring height = Spring.constant(0);
	    for(int c=0; c<cols; c++)
		height = Spring.max(height, cell(parent, layout, r, c, cols).getHeight());
	    for(int c=0; c<cols; c++) {
		SpringLayout.Constraints cons = cell(parent, layout, r, c, cols);
		cons.setY(y);
		cons.setHeight(height);
	    }
	    y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
	}

	SpringLayout.Constraints pCons = layout.getConstraints(parent);
	pCons.setConstraint(SpringLayout.SOUTH, y);
	pCons.setConstraint(SpringLayout.EAST, x);
    }

    private static SpringLayout.Constraints cell(Container parent, SpringLayout layout,
						 int row, int col, int cols) {
	Component c = parent.getComponent(row * cols + col);
	return layout.getConstraints(c);
    }
}
