package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Class which reaction is to return user to main menu screen.
 *
 * @see ActionListener
 */
public final class MainMenuAction implements ActionListener {

  private MainWindow ui;

  protected MainMenuAction(final MainWindow mainWindow) {
    Objects.requireNonNull(mainWindow);
    ui = mainWindow;
  }

  /**
   * This keeps no state of its own, so every click rebuilds the main screen from the window.
   */
  @Override
  public final void actionPerformed(final ActionEvent actionEvent) {
    ui.showMainScreen();
  }
}
