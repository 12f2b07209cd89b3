package BUBA;

public class Sprite
{
}
