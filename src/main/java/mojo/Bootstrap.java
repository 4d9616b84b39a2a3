package mojo;

/**
 * The only link from the engine to the game. Platform.init creates it before assets and
 * preferences are ready, so it only creates the game; GameView starts it on the first frame.
 */
final class Bootstrap {

  Bootstrap() {
    GameView.game = new game.GameManager();
  }
}
