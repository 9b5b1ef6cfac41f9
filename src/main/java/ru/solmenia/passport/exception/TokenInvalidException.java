package ru.solmenia.passport.exception;

public class TokenInvalidException extends Exception {
	// Этот исключение выбрасываеться если токен не действительный и нужно переавторизоваться
}
