console.log("build 2");
