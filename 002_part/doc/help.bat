@start "" "%~dp0help.html"
